package com.ixtero.rhapsody.messageparsing.format;

import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;

/**
 * Interface for message format types.
 */
public interface MessageFormatType {
    /**
     * Property for the AUTO parsing format.
     */
    public String AUTO = "AUTO";

    /**
     * Property for the NONE parsing format.
     */
    public String NONE = "NONE";

    /**
     * Retrieve a new message format instance.
     *
     * @param definition The definition to use in parsing messages.
     * @return a new message format instance.
     * @throws MessageFormatException If a message format instance cannot be returned for the given definition.
     */
    MessageFormat newMessageFormat(Definition definition) throws MessageFormatException;

    /**
     * Return whether a definition is required to obtain a message format for this type.
     *
     * @return if a definition is required to obtain a message format for this type.
     */
    boolean requiresDefinition();

    /**
     * Return whether a definition is allowed to be used to obtain a message format for this type.
     *
     * @return if a definition is allowed to be used to obtain a message format for this type.
     */
    boolean allowsDefinition();

    /**
     * Retrieve the name of this type.
     *
     * @return the name of this type.
     */
    String getName();

    /**
     * Retrieve the description of this type.
     *
     * @return the description of this type.
     */
    String getDescription();

    /**
     * Whether a given definition is acceptable by this type.
     *
     * @param definition The definition.
     * @return if the given definition is acceptable by this type.
     */
    boolean acceptsDefinition(Definition definition) throws DefinitionException;
}

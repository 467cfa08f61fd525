package com.ixtero.rhapsody.messageparsing.format;

import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.module.filter.RouteInfo;

import java.util.Iterator;

/**
 * Interface to a factory for obtaining a message format from a definition and the definition for the implementation
 * of this interface.
 */
public interface MessageFormatFactory {
    /**
     * Retrieve an implementation of the MessageFormat interface based on the given definition.
     *
     * @param definition The definition.
     * @return A MessageFormat implementation.
     * @throws MessageFormatException If there is an issue parsing the stored definition.
     */
    MessageFormat getMessageFormat(Definition definition) throws MessageFormatException;

    /**
     * Retrieve an AutoMessageFormat implementation which attempts to load the correct definition to parse for a given
     * route.
     *
     * @return an AutoMessageFormat implementation which attempts to load the correct definition to parse for a given
     * route.
     */
    AutoMessageFormat getAutoMessageFormat(RouteInfo route);

    /**
     * Retrieve the type of the XML message format type.
     *
     * @return the type of the XML message format type.
     */
    MessageFormatType getXMLMessageFormatType();

    /**
     * Retrieve the type of the auto message format type.
     *
     * @return the type of the auto message format type.
     */
    MessageFormatType getAutoMessageFormatType();

    /**
     * Retrieve the type of the message format type which performs no parsing.
     *
     * @return the type of the message format type which performs no parsing.
     */
    MessageFormatType getNonParsingMessageFormatType();

    /**
     * Retrieve all message format types registered to this factory.
     *
     * @return all message format types registered to this factory.
     */
    public Iterator<MessageFormatType> getMessageFormatTypes();
}

package com.ixtero.rhapsody.messageparsing.format;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.model.definition.Definition;

/**
 * Interface for message formats.
 */
public interface MessageFormat {
    /**
     * Parse the given message body.
     *
     * @param message The message to parse.
     * @return The parsed message.
     * @throws MessageFormatException If a problem occurred parsing the message.
     * @throws InterruptedException   If the auto parse process was interrupted.
     */
    ParsedMessage parseMessage(Message message) throws MessageFormatException, InterruptedException;

    /**
     * Parse the given raw message bytes.
     */
    ParsedMessage newMessageXPathContext(final byte[] rawMessage) throws MessageFormatException;

    /**
     * Parse the given raw message bytes using the named inbound definition type.
     */
    ParsedMessage newMessageXPathContext(final byte[] rawMessage,
                                         final String inboundDefinitionTypeName) throws MessageFormatException;

    /**
     * Retrieve the message format type for this interface.
     *
     * @return the message format type for this interface.
     */
    MessageFormatType getType();


    /**
     * Retrieve the definition for this implementation of the interface.
     *
     * @return the definition for this implementation of the interface.
     */
    Definition getDefinition();


    /**
     * Compare the given object to this message format for equality.
     *
     * @param obj The object to compare for equality to this.
     * @return true iff the given object is equal to this.
     */
    boolean equals(Object obj);

    /**
     * Retrieve the hash code for this instance.
     *
     * @return the hash code for this instance.
     */
    int hashCode();
}

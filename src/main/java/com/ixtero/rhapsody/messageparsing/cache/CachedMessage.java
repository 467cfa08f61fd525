package com.ixtero.rhapsody.messageparsing.cache;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;

/**
 * Represents a cached message.
 */
public interface CachedMessage {

    /**
     * Gets the original message.
     * @return the original message
     */
    Message getMessage();

    /**
     * Gets the message format used to produce the parsed message.
     * @return the message format
     */
    MessageFormat getMessageFormat();

    /**
     * Gets the parsed message.
     * @return the parsed message
     */
    MessageXPathContext getParsedMessage();

}

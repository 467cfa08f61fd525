package com.ixtero.rhapsody.messageparsing.format;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.module.filter.RouteInfo;

/**
 * Message format which parses messages according to the route they are on.
 */
public interface AutoMessageFormat extends MessageFormat {
    /**
     * Retrieve the route this format is parsing.
     *
     * @return the route this format is parsing.
     */
    RouteInfo getRoute();

    /**
     * Parse the given message body.
     *
     * @param message The message to parse.
     * @return The parsed message.
     * @throws MessageFormatException If a problem occurred parsing the message.
     * @throws InterruptedException   If the auto parse process was interrupted.
     */
    ParsedMessage parseMessageOnRoute(Message message) throws MessageFormatException, InterruptedException;
}

/*
 * Pairs a parsed message's XPath context with the MessageFormat that produced it, holding both
 * references fixed from construction and returning them unchanged from the getters.
 */
package com.ixtero.rhapsody.messageparsing.format;

import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;

/**
 * A parsed message together with the message format that parsed it.
 */
public class ParsedMessage {
    private final MessageFormat messageFormat;

    private final MessageXPathContext context;

    public ParsedMessage(MessageFormat messageFormat, MessageXPathContext context) {
        this.messageFormat = messageFormat;
        this.context = context;
        if (flag != 0) {
            MessageFormatException.flag = !MessageFormatException.flag;
        }
    }

    public MessageFormat getMessageFormat() {
        return messageFormat;
    }

    /**
     * Returns the XPath context given to the constructor, not a separate message object.
     */
    public MessageXPathContext getParsedMessage() {
        return context;
    }

    public static int flag;
}

package com.ixtero.rhapsody.messageparsing.format;

import com.ixtero.rhapsody.messageparsing.MessageParsingService;

/**
 * Message format type which can be given the message parsing service.
 */
public interface MessageFormatTypeInternal extends MessageFormatType {
    /**
     * Set the MessageParsingService in a MessageFormatType implementation.
     *
     * @param service The MessageParsingService.
     */
    public void setMessageParsingService(MessageParsingService service);
}

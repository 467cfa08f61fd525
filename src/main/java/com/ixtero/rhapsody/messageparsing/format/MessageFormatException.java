package com.ixtero.rhapsody.messageparsing.format;

/**
 * Exception is thrown when a message cannot be parsed by an implementation of the MessageFormat interface.
 */
public class MessageFormatException extends Exception {
    /**
     * Message parsing exception error Id, for serializable classes.
     */
    private static final long serialVersionUID = 814015808193907551L;

    /**
     * Construct a new format exception with the given error message.
     *
     * @param message The error message.
     */
    public MessageFormatException(final String message) {
        super(message);
    }

    /**
     * Construct a new message format exception with the given error message and cause.
     *
     * @param message The error message.
     * @param cause   The cause of the exception.
     */
    public MessageFormatException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public static boolean flag;
}

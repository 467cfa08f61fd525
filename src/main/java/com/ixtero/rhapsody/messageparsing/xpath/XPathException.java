package com.ixtero.rhapsody.messageparsing.xpath;

/**
 * Exception thrown when a path cannot be resolved or a message cannot be navigated.
 */
public class XPathException extends Exception {

    /**
     * Fixed so that serialized instances stay readable while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new exception with the given message.
     *
     * @param message the error message
     */
    public XPathException(final String message) {
        super(message);
    }

    /**
     * Creates a new exception with the given message and cause.
     *
     * @param message the error message
     * @param cause the cause
     */
    public XPathException(final String message, final Throwable cause) {
        // Keeps the cause so its stack trace is reported with this exception.
        super(message, cause);
    }
}

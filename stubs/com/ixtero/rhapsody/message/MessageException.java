// Stand-in for the engine's message exception (unchecked: the format code calls the cache's save without catching it).
package com.ixtero.rhapsody.message;

public class MessageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MessageException(String message) {
        super(message);
    }
}

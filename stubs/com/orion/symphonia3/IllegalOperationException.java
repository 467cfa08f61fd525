// Stand-in for the maker's EDI library (com.orion.symphonia3): an operation that a message element
// does not support, such as the parent of the root.
package com.orion.symphonia3;

public class IllegalOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalOperationException(String message) {
        super(message);
    }
}

// Stand-in for the maker's EDI library (com.orion.symphonia3): thrown when a definition is malformed.
package com.orion.symphonia3;

public class InvalidFileException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidFileException(String message) {
        super(message);
    }
}

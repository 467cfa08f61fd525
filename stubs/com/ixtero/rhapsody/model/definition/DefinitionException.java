// Stand-in for the engine's checked definition exception.
package com.ixtero.rhapsody.model.definition;

public class DefinitionException extends Exception {

    private static final long serialVersionUID = 1L;

    public DefinitionException(String message) {
        super(message);
    }

    public DefinitionException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the engine's exception for a definition name that is not known.
package com.ixtero.rhapsody.model.definition;

public class DefinitionNotFoundException extends DefinitionException {

    private static final long serialVersionUID = 1L;

    public DefinitionNotFoundException(String message) {
        super(message);
    }
}

// Stand-in for the engine's property-extraction definition: the definition a route extracts with.
package com.ixtero.rhapsody.model;

import com.ixtero.rhapsody.model.definition.Definition;

public class PropertyExtractionDefinition {

    private final Definition definition;

    public PropertyExtractionDefinition(Definition definition) {
        this.definition = definition;
    }

    public Definition getDefinition() {
        return definition;
    }
}

// Stand-in for the engine's listener for definition changes.
package com.ixtero.rhapsody.model.definition;

public interface DefinitionChangeListener {

    void definitionAdded(Definition definition);

    void definitionUpdated(Definition definition);

    void definitionDeleted(Definition definition);
}

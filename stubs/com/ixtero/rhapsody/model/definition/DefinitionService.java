// Stand-in for the engine's definition service: definitions by name, and listeners told of
// each add, update and delete.
package com.ixtero.rhapsody.model.definition;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefinitionService {

    private final Map<String, Definition> definitions = new ConcurrentHashMap<String, Definition>();
    private final List<DefinitionChangeListener> listeners = new CopyOnWriteArrayList<DefinitionChangeListener>();

    public void addDefinitionChangeListener(DefinitionChangeListener listener) {
        listeners.add(listener);
    }

    public Definition getDefinition(String name) throws DefinitionNotFoundException {
        Definition definition = definitions.get(name);
        if (definition == null) {
            throw new DefinitionNotFoundException("No definition is named " + name + ".");
        }
        return definition;
    }

    public void addDefinition(Definition definition) {
        definitions.put(definition.getDefinitionName(), definition);
        for (DefinitionChangeListener listener : listeners) {
            listener.definitionAdded(definition);
        }
    }

    public void updateDefinition(Definition definition) {
        definitions.put(definition.getDefinitionName(), definition);
        for (DefinitionChangeListener listener : listeners) {
            listener.definitionUpdated(definition);
        }
    }

    public void deleteDefinition(Definition definition) {
        definitions.remove(definition.getDefinitionName());
        for (DefinitionChangeListener listener : listeners) {
            listener.definitionDeleted(definition);
        }
    }
}

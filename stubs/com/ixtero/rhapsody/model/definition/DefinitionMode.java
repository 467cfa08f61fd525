// Stand-in for the engine's definition modes.
package com.ixtero.rhapsody.model.definition;

public enum DefinitionMode {
    SOURCE, TARGET, MAPPING
}

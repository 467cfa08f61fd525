package com.ixtero.rhapsody.messageparsing.definition.spi;

import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;

/**
 * Factory that can produce {@link LoadedDefinition loadable definitions} from given definitions.
 */
public interface LoadableDefinitionFactory {

    /**
     * Loads the returned definition from the definition
     * given.
     * 
     * @param definition
     * @return the Loadable definition
     * @throws DefinitionException
     */
    LoadedDefinition loadDefinition(final Definition definition) throws DefinitionException;
}

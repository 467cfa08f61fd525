package com.ixtero.rhapsody.messageparsing.definition.spi;

import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionChangeListener;
import com.ixtero.rhapsody.model.definition.DefinitionException;
import com.ixtero.rhapsody.model.definition.DefinitionMode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Implementation of the loadable definition factory.
 */
public class LoadableDefinitionFactoryImpl implements LoadableDefinitionFactory,
                                                      DefinitionChangeListener {
		
    private static final String[] strings;

    static {
        // Encoded message texts, decoded when the class is loaded
        String[] encoded = { "/\021tg\023\036\037x)\036\017\020~)W", "[\032~2\033\037Y\177(\003[\033tg\005\036\030ui" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

	
    private final Map<Definition, LoadedDefinition> loadedDefinitions = new HashMap<Definition, LoadedDefinition>();

    private DocumentBuilderFactory documentBuilderFactory;
    
    /**
     * Sets the document builder factory, for use when building XMLDocuments.
     * @param documentBuilderFactory
     */
    protected void setDocumentBuilderFactory(final DocumentBuilderFactory documentBuilderFactory) {
        this.documentBuilderFactory = documentBuilderFactory;
    }
    
    /**
     * Removes the given document-builder factory
     * @param documentBuilderFactory
     */
    protected void unsetDocumentBuilderFactory(DocumentBuilderFactory documentBuilderFactory) {
        this.documentBuilderFactory = null;
    }
    
    public synchronized LoadedDefinition loadDefinition(Definition definition) throws DefinitionException {
        // First a MessageFactory is required for this definition. Check in the cache.
        LoadedDefinition loadable = loadedDefinitions.get(definition);

        // If we had no factory, then create one.
        if(null == loadable) {
            try {
                // Check if this is a mapping definition.
                loadable = definition.getMode() == DefinitionMode.MAPPING ? new MapperLoadableDefinition(definition) : new LoadableDefinition(documentBuilderFactory, definition);
                
            } catch (IOException e) {
                throw new DefinitionException(strings[0] + definition.getDefinitionName() + strings[1], e);
            }
            
            // Cache it for later use
            loadedDefinitions.put(definition, loadable);
        }
        
        return loadable;
    }
    
    /**
     * Clears the specified definition from the cache.
     * 
     * @param definition The definition being cleared.
     */
    private synchronized void clearDefinition(Definition definition) {
        
        loadedDefinitions.remove(definition);
    }

    public void definitionAdded(Definition definition) {
        // Doesn't actually do anything.
    }

    public void definitionDeleted(Definition definition) {
        
        clearDefinition(definition);
    }

    public void definitionUpdated(Definition definition) {
        
        clearDefinition(definition);
    }
}

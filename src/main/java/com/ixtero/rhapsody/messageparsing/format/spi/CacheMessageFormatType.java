/*
 * Decorates a MessageFormatType so newMessageFormat builds at most one format per definition while
 * the definition stays reachable. Every other call forwards to the wrapped type.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;

import java.util.Map;
import java.util.WeakHashMap;

final class CacheMessageFormatType implements MessageFormatType
{
    private final MessageFormatType delegate;
    /**
     * Weak keys let an entry go once its definition is no longer strongly referenced elsewhere.
     */
    private final Map<Definition, MessageFormat> cache = new WeakHashMap<Definition, MessageFormat>();

    CacheMessageFormatType(MessageFormatType delegate)
    {
        this.delegate = delegate;
    }
    
    public boolean acceptsDefinition(Definition definition) throws DefinitionException
    {
        return delegate.acceptsDefinition(definition);
    }

    public boolean allowsDefinition()
    {
        return delegate.allowsDefinition();
    }

    public String getName()
    {
        return delegate.getName();
    }

    public String getDescription()
    {
        return delegate.getDescription();
    }

    /**
     * Synchronized so the lookup and the store happen as one step per instance. If the delegate
     * throws, nothing is cached. A null result is stored, but the next lookup treats it as a miss
     * and calls the delegate again.
     */
    public synchronized MessageFormat newMessageFormat(Definition definition) throws MessageFormatException
    {
        MessageFormat messageFormat = cache.get(definition);
        if (messageFormat == null)
        {
            messageFormat = delegate.newMessageFormat(definition);
            cache.put(definition, messageFormat);
        }
        
        return messageFormat;
    }

    public boolean requiresDefinition()
    {
        return delegate.requiresDefinition();
    }
}

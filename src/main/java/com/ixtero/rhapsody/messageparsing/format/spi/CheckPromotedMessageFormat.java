/*
 * Wraps a message format so parsing goes through the ParsedMessageCache, keyed by the message and
 * this wrapper. On a miss the delegate parses and the result is cached under this wrapper. Type,
 * definition and XPath context creation are forwarded unchanged.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.messageparsing.cache.CachedMessage;
import com.ixtero.rhapsody.messageparsing.cache.ParsedMessageCache;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.ParsedMessage;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.model.definition.Definition;

final class CheckPromotedMessageFormat implements MessageFormat
{
    private final ParsedMessageCache parsedMessageCache;
    private final MessageFormat delegate;

    CheckPromotedMessageFormat(ParsedMessageCache parsedMessageCache, MessageFormat delegate)
    {
        this.parsedMessageCache = parsedMessageCache;
        this.delegate = delegate;
    }

    public ParsedMessage parseMessage(Message msg) 
        throws 
            MessageFormatException, 
            InterruptedException
    {
        // A hit returns the cached format and context without calling the delegate.
        CachedMessage cachedMessage = parsedMessageCache.getCachedMessage(msg, this);
        if (cachedMessage != null)
            return new ParsedMessage(cachedMessage.getMessageFormat(), cachedMessage.getParsedMessage());
        
        ParsedMessage parsed = delegate.parseMessage(msg);

        // The context returned by the cache is used in place of the delegate's, and this wrapper,
        // not the delegate, is reported as the format.
        MessageXPathContext messageXPathContext = parsedMessageCache.cacheMessage(msg, this, parsed.getParsedMessage());
        return new ParsedMessage(this, messageXPathContext);
    }

    public MessageFormatType getType()
    {
        return delegate.getType();
    }

    /**
     * Wrappers are equal when their delegates are equal, and hashCode follows the delegate, so
     * wrappers around equal formats behave as one key.
     */
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        
        if (o instanceof CheckPromotedMessageFormat)
            return this.delegate.equals(((CheckPromotedMessageFormat) o).delegate);
        
        return false;
    }

    public int hashCode()
    {
        return delegate.hashCode();
    }

    public Definition getDefinition()
    {
        return delegate.getDefinition();
    }

    /**
     * Bypasses the cache. Only parseMessage reads or fills it.
     */
    public ParsedMessage newMessageXPathContext(byte[] msg) throws MessageFormatException
    {
        return delegate.newMessageXPathContext(msg);
    }

    public ParsedMessage newMessageXPathContext(byte[] msg, String url) throws MessageFormatException
    {
        return delegate.newMessageXPathContext(msg, url);
    }
}

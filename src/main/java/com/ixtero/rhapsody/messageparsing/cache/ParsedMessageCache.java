package com.ixtero.rhapsody.messageparsing.cache;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.message.MessageException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;

/**
 * Exposes methods for caching parsed messages. Clients can use
 * methods to cache the parsed version of a message, and retrieve
 * parsed and original messages.
 * 
 */
public interface ParsedMessageCache {

    /**
     * Gets the cached message.
     * 
     * @param message The message to lookup
     * @return a CachedMessage instance holding the cached message, or null
     *         if not in the cache.
     */
    CachedMessage getCachedMessage(Message message);

    /**
     * Gets a cached message parsed with a specific MessageFormat.
     * 
     * Note that not all MessageFormats cache messages, meaning
     * that this cache may only hold a message's parsed output with
     * a single MessageFormat.
     * 
     * This method is primarily used to get secondary parsed versions
     * of the input - eg, parsing an EDIMessage as an XMLMessage.
     * 
     * @param message The message to lookup.
     * @param format The MessageFormat to match the cached result against.
     * @return a CachedMessage instance holding the parsed message, if the message
     *         was cached using the given format, or null if no mapping exists.
     */
    CachedMessage getCachedMessage(Message message, MessageFormat format);

    /**
     * Save the message in the cache.
     * 
     * @param message The original message to cache.
     * @param format The MessageFormat used to produce the parsed output.
     * @param xPathContext The parsed output to cache.
     * @return the cached parsed output
     */
    MessageXPathContext cacheMessage(Message message, MessageFormat format, MessageXPathContext xPathContext);

    /**
     * Saves the given message.
     *
     * @param message the message to save
     * @param xPathContext the XPath context relating to the message
     * @throws MessageException
     */
    void saveParsedMessage(Message message, MessageXPathContext xPathContext) throws MessageException;
}

/*
 * Caches each message's parse result so a message is parsed at most once per format. The cache is
 * a weak-keyed map from the message to a record of the format that parsed it and the resulting
 * path context. Callers first look up with the format they intend to use, parse on a miss, and
 * store the result with cacheMessage. saveParsedMessage works apart from the map: it copies a
 * context's output bytes back into the message body.
 */
package com.ixtero.rhapsody.messageparsing.cache.spi;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.message.MessageException;
import com.ixtero.rhapsody.messageparsing.cache.CachedMessage;
import com.ixtero.rhapsody.messageparsing.cache.ParsedMessageCache;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps, per message, the message format that parsed it and the parsed message.
 */
public class ParsedMessageCacheImpl implements ParsedMessageCache {

    /**
     * Keys are held weakly and looked up with the Message's own equals and hashCode. The three map
     * operations are synchronized on this cache.
     */
    private final Map<Message, CachedMessage> cache = new WeakHashMap<Message, CachedMessage>();

    public synchronized CachedMessage getCachedMessage(Message message) {
        return cache.get(message);
    }

    /**
     * A hit needs both an entry and a matching format, compared with equals. For example, a
     * message cached with the NONE format gives null when asked for with an XML format, so the
     * caller parses again.
     */
    public synchronized CachedMessage getCachedMessage(Message message, MessageFormat format) {
        CachedMessage cachedMessage = cache.get(message);
        return cachedMessage != null && cachedMessage.getMessageFormat().equals(format) ? cachedMessage : null;
    }

    /**
     * A second call for the same message replaces the earlier entry, so only the latest format and
     * context are kept. The context passed in is returned so a caller can cache and return in one
     * step.
     */
    public synchronized MessageXPathContext cacheMessage(Message message, MessageFormat format, MessageXPathContext xPathContext) {
        cache.put(message, new CachedMessageImpl(message, format, xPathContext));
        return xPathContext;
    }

    public void saveParsedMessage(Message message, MessageXPathContext xPathContext) throws MessageException {
        MessageXPathContext.OutputMessage output = xPathContext.getOutputMessage();
        // a context with no output (NONE) leaves the body alone
        if (output != null) {
            // duplicate() gives an independent position and limit, so reading the bytes here does
            // not move the position of the context's own buffer. Only the bytes from its position
            // to its limit are copied.
            ByteBuffer buffer = output.getMessageBytes().duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            message.setBody(bytes, output.getEncoding());
        }
    }

    /**
     * A message in the cache.
     */
    private static final class CachedMessageImpl implements CachedMessage {

        private final Message message;
        private final MessageFormat messageFormat;
        private final MessageXPathContext parsedMessage;

        /**
         * All three values are fixed at creation and never change.
         */
        CachedMessageImpl(Message message, MessageFormat messageFormat, MessageXPathContext parsedMessage) {
            this.message = message;
            this.messageFormat = messageFormat;
            this.parsedMessage = parsedMessage;
        }

        public Message getMessage() {
            return message;
        }

        public MessageFormat getMessageFormat() {
            return messageFormat;
        }

        public MessageXPathContext getParsedMessage() {
            return parsedMessage;
        }
    }
}

/*
 * Chooses a message format automatically by trying candidate formats on a message until one parses
 * it. The parse paths first consult the shared ParsedMessageCache, then walk a FormatIterator
 * built from the format last recorded on the message, the model's Route for the bound RouteInfo
 * and the factory's format types. The first format that parses without a MessageFormatException
 * wins, and its serialized form is written back onto the message so the next lookup can start from
 * it. The route-restricted variant accepts only formats whose definition appears among the route's
 * property extraction definitions.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.message.internal.MessageInternal;
import com.ixtero.rhapsody.messageparsing.cache.CachedMessage;
import com.ixtero.rhapsody.messageparsing.cache.ParsedMessageCache;
import com.ixtero.rhapsody.messageparsing.format.AutoMessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatFactory;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.ParsedMessage;
import com.ixtero.rhapsody.model.ModelService;
import com.ixtero.rhapsody.model.PropertyExtractionDefinition;
import com.ixtero.rhapsody.model.Route;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.module.filter.RouteInfo;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Per-route auto format; instances come from AutoMessageFormatType.newMessageFormat(RouteInfo) and
 * may carry a null route.
 */
public class AutoMessageFormatImpl implements AutoMessageFormat
{
    /**
     * Used for debug output only when no route is bound, since a route supplies its own logger.
     */
    private static final Logger DEFAULT_LOGGER = Logger.getLogger(AutoMessageFormatImpl.class);

    // Message texts are stored enciphered and decoded when the class is loaded
    private static final String[] MESSAGES = { decode("I\010\007\004\026x\023\021E\034x@\004K\011p\001\026\004"), decode("=\003\015Q\027y@\014K\017=\020\003V\010x@\026L\036=\015\007W\010|\007\007\012"), decode("S\017BI\036n\023\003C\036=\006\015V\026|\024BG\024h\014\006\004\013|\022\021A[i\010\007\004\026x\023\021E\034xN") };

    private final ModelService modelService;
    private final ParsedMessageCache parsedMessageCache;
    private final AutoMessageFormatType type;
    private final MessageFormatFactory formatFactory;
    private final MessageFormatSerializer serializer;
    /**
     * May be null; lookupRoute then yields null and parseMessage still works, but the route-only
     * methods assert a route.
     */
    private final RouteInfo route;

    AutoMessageFormatImpl(ModelService modelService, ParsedMessageCache parsedMessageCache, AutoMessageFormatType type, MessageFormatFactory formatFactory, MessageFormatSerializer serializer, RouteInfo route)
    {
        this.modelService = modelService;
        this.parsedMessageCache = parsedMessageCache;
        this.type = type;
        this.formatFactory = formatFactory;
        this.serializer = serializer;
        this.route = route;
    }

    /**
     * Each character is XORed with one of five keys chosen by its position modulo 5, so index 7
     * uses the third key. The result is interned.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 36;
                    break;
                default:
                    key = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public RouteInfo getRoute()
    {
        return route;
    }
    
    /**
     * Resolves the model Route by id through the ModelService, or null when no RouteInfo is bound.
     */
    private Route lookupRoute(RouteInfo route)
    {
        return route != null ? modelService.getRoute(route.getId()) : null;
    }

    /**
     * Returns on a cache hit, or on the first candidate format that parses the message.
     * InterruptedException from a format is not caught and stops the search.
     */
    public ParsedMessage parseMessage(Message msg) 
        throws 
            MessageFormatException, 
            InterruptedException
    {
        CachedMessage cachedMessage = this.parsedMessageCache.getCachedMessage(msg);
        if (cachedMessage != null)
            return new ParsedMessage(cachedMessage.getMessageFormat(), cachedMessage.getParsedMessage());

        Iterator<MessageFormat> iterator = new FormatIterator(formatFactory, getPromotedFormat(msg), lookupRoute(route), formatFactory.getMessageFormatTypes());
        while (iterator.hasNext())
        {
            MessageFormat msgFormat = iterator.next();
            try
            {
                ParsedMessage parsed = msgFormat.parseMessage(msg);
                // Recording the winning format on the message lets the next getPromotedFormat call
                // return it.
                promoteMessageFormat(msg, msgFormat);
                return parsed;
            }
            catch(MessageFormatException ex)
            {
                // Each failure is only logged, using the route's logger when there is a route, and
                // the loop moves on to the next candidate.
                Logger logger = this.route != null ? this.route.getLogger() : DEFAULT_LOGGER;
                if (logger.isDebugEnabled()) 
                    logger.debug(MESSAGES[0] + msgFormat + MESSAGES[1], ex);
            }
        }
        
        // Reached when the iterator is exhausted, including when it yields no formats at all.
        throw new MessageFormatException(MESSAGES[2]);
    }

    /**
     * True only if the format has a definition that equals one of the route's definitions. A
     * format with a null definition, such as this class itself, never counts as on the route.
     */
    private boolean isMessageFormatOnRoute(MessageFormat msgFormat, Route route) 
    {
        assert msgFormat != null;
        assert route != null;
        
        Definition msgFormatDefinition = msgFormat.getDefinition();
        if (msgFormatDefinition != null)
        {
            List<PropertyExtractionDefinition> definitions = route.getPropertyExtractionDefinitions();
            for (PropertyExtractionDefinition definition : definitions)
            {
                if (msgFormatDefinition.equals(definition.getDefinition()))
                    return true;
            }
        }
        
        return false;
    }

    /**
     * Needs a bound route: both the cached result and the promoted format are used only if they
     * pass isMessageFormatOnRoute.
     */
    public ParsedMessage parseMessageOnRoute(Message msg) 
        throws 
            MessageFormatException, 
            InterruptedException
    {
        Route route = lookupRoute(this.route);
        assert route != null;

        MessageFormat promotedMessageFormat = null;
        
        CachedMessage cachedMessage = this.parsedMessageCache.getCachedMessage(msg);
        if (cachedMessage != null) 
        {
            if (isMessageFormatOnRoute(cachedMessage.getMessageFormat(), route))
                return new ParsedMessage(cachedMessage.getMessageFormat(), cachedMessage.getParsedMessage());

            // A cache hit from a format that is not on the route is saved back without its format,
            // and parsing continues with no promoted format.
            parsedMessageCache.saveParsedMessage(cachedMessage.getMessage(), cachedMessage.getParsedMessage());
        }
        else
        {
            MessageFormat messageFormat = getPromotedFormat(msg);
            if (messageFormat != null && isMessageFormatOnRoute(messageFormat, route))
                promotedMessageFormat = messageFormat;
        }
        
        // A null type list is passed here, unlike parseMessage and the XPath methods, which pass
        // the factory's types.
        Iterator<MessageFormat> iterator = new FormatIterator(formatFactory, promotedMessageFormat, route, null);
        while (iterator.hasNext())
        {
            MessageFormat msgFormat = iterator.next();
            try
            {
                ParsedMessage parsed = msgFormat.parseMessage(msg);
                promoteMessageFormat(msg, msgFormat);
                return parsed;
            }
            catch(MessageFormatException ex)
            {
                Logger logger = this.route.getLogger();
                if (logger.isDebugEnabled()) 
                    logger.debug(MESSAGES[0] + msgFormat + MESSAGES[1], ex);
            }
        }
        
        throw new MessageFormatException(MESSAGES[2]);
    }

    public MessageFormatType getType()
    {
        return type;
    }

    /**
     * Reads the serialized format stored on the message. Any message that is not a MessageInternal
     * fails the assertion, or the cast when assertions are off.
     */
    private MessageFormat getPromotedFormat(Message msg)
    {
        assert msg instanceof MessageInternal;
        
        MessageInternal msgInternal = (MessageInternal) msg;
        String encodedMessageFormat = msgInternal.getCurrentMessageFormat();
        return serializer.decodeMessageFormat(encodedMessageFormat);
    }
    
    private void promoteMessageFormat(Message msg, MessageFormat msgFormat)
    {
        // Only a concrete format may be written onto the message, never an auto format.
        assert !(msgFormat instanceof AutoMessageFormatImpl);

        String encodedMessageFormat = serializer.encodeMessageFormat(msgFormat);

        assert msg instanceof MessageInternal;
        
        MessageInternal msgInternal = (MessageInternal) msg;
        msgInternal.setCurrentMessageFormat(encodedMessageFormat);
    }

    public Definition getDefinition()
    {
        return null;
    }

    /**
     * Unlike the parse methods, there is no cache lookup and no promoted format, and failures are
     * logged at trace level.
     */
    public ParsedMessage newMessageXPathContext(byte[] msg) throws MessageFormatException
    {
        Route route = lookupRoute(this.route);
        assert route != null;
        
        Iterator<MessageFormat> iterator = new FormatIterator(formatFactory, null, route, formatFactory.getMessageFormatTypes());
        while (iterator.hasNext())
        {
            MessageFormat msgFormat = iterator.next();
            try
            {
                return msgFormat.newMessageXPathContext(msg);
            }
            catch(MessageFormatException ex)
            {
                Logger logger = this.route.getLogger();
                if (logger.isTraceEnabled()) 
                    logger.trace(MESSAGES[0] + msgFormat + MESSAGES[1], ex);
            }
        }
        
        throw new MessageFormatException(MESSAGES[2]);
    }

    /**
     * Same search as the single-argument overload, passing the url through to each candidate.
     */
    public ParsedMessage newMessageXPathContext(byte[] msg, String url) throws MessageFormatException
    {
        Route route = lookupRoute(this.route);
        assert route != null;
        
        Iterator<MessageFormat> iterator = new FormatIterator(formatFactory, null, route, formatFactory.getMessageFormatTypes());
        while (iterator.hasNext())
        {
            MessageFormat msgFormat = iterator.next();
            try
            {
                return msgFormat.newMessageXPathContext(msg, url);
            }
            catch(MessageFormatException ex)
            {
                Logger logger = this.route.getLogger();
                if (logger.isTraceEnabled()) 
                    logger.trace(MESSAGES[0] + msgFormat + MESSAGES[1], ex);
            }
        }
        
        throw new MessageFormatException(MESSAGES[2]);
    }

    /**
     * Equality and hash depend only on the type, so instances bound to different routes compare
     * equal.
     */
    public int hashCode()
    {
        return type.hashCode();
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        
        if (o instanceof AutoMessageFormatImpl)
        {
            AutoMessageFormatImpl that = (AutoMessageFormatImpl) o;
            return this.type.equals(that.type);
        }
        
        return false;
    }
}

/*
 * Describes the automatic format type, which takes no definition and builds one
 * AutoMessageFormatImpl per route. It holds the model service, factory, serializer and
 * parsed-message cache and hands all of them to each instance it creates.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.messageparsing.cache.ParsedMessageCache;
import com.ixtero.rhapsody.messageparsing.format.AutoMessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatFactory;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.model.ModelService;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.module.filter.RouteInfo;

/**
 * All three definition queries return false, so callers cannot hand this type a definition.
 */
class AutoMessageFormatType implements MessageFormatType
{
    // Texts are stored enciphered and decoded when the class is loaded
    private static final String[] MESSAGES = { decode("9y\177]"), decode(",DN2>-xd2\022\035_Xs\030\035\014M}\015\025M_2\026\013\014Fs\033\035\014M}\015XM\013`\020\015XN>_\026C_2\031\027^\013s_\034IM{\021\021XB}\021V") };

    private ModelService modelService;
    private final MessageFormatFactory formatFactory;
    private final MessageFormatSerializer serializer;
    private final ParsedMessageCache parsedMessageCache;
    
    AutoMessageFormatType(ModelService modelService, MessageFormatFactory formatFactory, MessageFormatSerializer serializer, ParsedMessageCache parsedMessageCache)
    {
        this.modelService = modelService;
        this.formatFactory = formatFactory;
        this.serializer = serializer;
        this.parsedMessageCache = parsedMessageCache;
    }

    /**
     * Same position-keyed XOR scheme as AutoMessageFormatImpl but with its own five keys, so the
     * two classes' strings do not decode with each other's keys.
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
                    key = 120;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 127;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Always fails: with assertions enabled an AssertionError is raised first, otherwise
     * UnsupportedOperationException. Instances are built per route instead.
     */
    public MessageFormat newMessageFormat(Definition definition)
    {
        assert false : MESSAGES[1];
        throw new UnsupportedOperationException(MESSAGES[1]);
    }

    /**
     * Each call creates a new instance, and every instance created shares this type's
     * collaborators.
     */
    AutoMessageFormat newMessageFormat(RouteInfo route)
    {
        return new AutoMessageFormatImpl(modelService, parsedMessageCache, this, formatFactory, serializer, route);
    }

    public boolean requiresDefinition()
    {
        return false;
    }

    public boolean allowsDefinition()
    {
        return false;
    }

    public boolean acceptsDefinition(Definition definition)
    {
        return false;
    }

    /**
     * getName and getDescription return the same text.
     */
    public String getName()
    {
        return MESSAGES[0];
    }

    public String getDescription()
    {
        return MESSAGES[0];
    }

}

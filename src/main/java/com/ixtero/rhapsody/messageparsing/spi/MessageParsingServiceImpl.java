package com.ixtero.rhapsody.messageparsing.spi;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.message.MessageException;
import com.ixtero.rhapsody.messageparsing.MessageParsingService;
import com.ixtero.rhapsody.messageparsing.cache.ParsedMessageCache;
import com.ixtero.rhapsody.messageparsing.cache.spi.ParsedMessageCacheImpl;
import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.messageparsing.definition.spi.LoadableDefinitionFactory;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatFactory;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatTypeInternal;
import com.ixtero.rhapsody.messageparsing.format.spi.MessageFormatFactoryImpl;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.model.ModelService;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;
import com.ixtero.rhapsody.model.definition.DefinitionService;

/**
 * Implementation of the message parsing service: owns the parsed-message cache and the message
 * format factory, and loads definitions through a {@link LoadableDefinitionFactory}.
 */
public class MessageParsingServiceImpl implements MessageParsingService {

    /**
     * There is one cache per service, shared with the format factory built below.
     */
    private final ParsedMessageCache parsedMessageCache = new ParsedMessageCacheImpl();
    private final MessageFormatFactoryImpl messageFormatFactory;
    private final LoadableDefinitionFactory loadableDefinitionFactory;

    /**
     * Creates the service.
     *
     * @param modelService the model service, for the routes
     * @param definitionService the definition service, for definitions by name
     * @param loadableDefinitionFactory the factory that loads definitions
     */
    public MessageParsingServiceImpl(final ModelService modelService, final DefinitionService definitionService,
            final LoadableDefinitionFactory loadableDefinitionFactory) {
        // Set before the XML type is handed this service, so a call back into getLoadedDefinition
        // already finds the factory.
        this.loadableDefinitionFactory = loadableDefinitionFactory;
        // The factory is built here so it uses this service's cache. The cast that follows throws
        // ClassCastException unless the factory's XML type implements MessageFormatTypeInternal.
        messageFormatFactory = new MessageFormatFactoryImpl(parsedMessageCache, modelService, definitionService);
        ((MessageFormatTypeInternal) messageFormatFactory.getXMLMessageFormatType()).setMessageParsingService(this);
    }

    /**
     * Registers a message format type with the factory, handing it this service.
     *
     * @param type the message format type
     */
    public void registerMessageFormatType(final MessageFormatType type) {
        // A type that does not implement MessageFormatTypeInternal is registered without the
        // service.
        if (type instanceof MessageFormatTypeInternal) {
            ((MessageFormatTypeInternal) type).setMessageParsingService(this);
        }
        // Registered only after it holds the service, so the factory never lists a type that lacks
        // one.
        messageFormatFactory.registerMessageFormatType(type);
    }

    public MessageFormatFactory getMessageFormatFactory() {
        return messageFormatFactory;
    }

    public LoadedDefinition getLoadedDefinition(final Definition definition) throws DefinitionException {
        // The tests show the same LoadedDefinition comes back until the definition is updated or
        // deleted.
        return loadableDefinitionFactory.loadDefinition(definition);
    }

    public void saveParsedMessage(final Message message, final MessageXPathContext xPathContext) throws MessageException {
        // Writes the context's output into the message body. A context without output leaves the
        // body as it is.
        parsedMessageCache.saveParsedMessage(message, xPathContext);
    }
}

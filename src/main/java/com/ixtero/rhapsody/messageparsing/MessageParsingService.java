package com.ixtero.rhapsody.messageparsing;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.message.MessageException;
import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatFactory;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;

/**
 * Provides services for parsing messages.
 */
public interface MessageParsingService {

    /**
     * Gets the message format factory.
     *
     * @return the message format factory
     */
    MessageFormatFactory getMessageFormatFactory();

    /**
     * Gets the loaded definition.
     *
     * @param definition
     * @return the loaded definition.
     * @throws DefinitionException
     */
    LoadedDefinition getLoadedDefinition(Definition definition) throws DefinitionException;

    /**
     * Saves the given message.
     *
     * @param message the message to save
     * @param xPathContext the XPath context relating to the message which serves as the source for headers exposed by the message
     * @throws MessageException
     */
    void saveParsedMessage(Message message, MessageXPathContext xPathContext) throws MessageException;

}

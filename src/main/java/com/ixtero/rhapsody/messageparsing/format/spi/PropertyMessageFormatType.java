/*
 * Wraps another MessageFormatType. Name, description and the definition rules are all forwarded to
 * the delegate. Only newMessageFormat differs: it wraps each created format in a
 * PropertyMessageFormat. Because the description is forwarded, a lookup by description cannot tell
 * this type from its delegate.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;

final class PropertyMessageFormatType implements MessageFormatType {
    private final MessageFormatType delegate;

    PropertyMessageFormatType(final MessageFormatType delegate) {
        this.delegate = delegate;
    }

    public boolean acceptsDefinition(Definition definition)
    throws DefinitionException {
        return this.delegate.acceptsDefinition(definition);
    }

    public boolean allowsDefinition() {
        return this.delegate.allowsDefinition();
    }

    public String getName() {
        return this.delegate.getName();
    }

    public String getDescription() {
        return this.delegate.getDescription();
    }

    public MessageFormat newMessageFormat(Definition definition)
    throws MessageFormatException {
        // If the delegate throws MessageFormatException, no wrapper is created and the exception
        // propagates.
        return new PropertyMessageFormat(this.delegate.newMessageFormat(definition));
    }

    public boolean requiresDefinition() {
        return this.delegate.requiresDefinition();
    }
}

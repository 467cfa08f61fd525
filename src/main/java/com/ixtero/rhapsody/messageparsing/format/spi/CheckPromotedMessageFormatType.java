package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.messageparsing.cache.ParsedMessageCache;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;

/**
 * A {@link MessageFormatType} that wraps another type and wraps every {@link MessageFormat} it creates in a
 * {@link CheckPromotedMessageFormat}.
 */
class CheckPromotedMessageFormatType implements MessageFormatType {

	/**
	 * The parsed message cache.
	 */
	private final ParsedMessageCache parsedMessageCache;
	/**
	 * The delegate type.
	 */
	private final MessageFormatType delegate;

	/**
	 * Constructor.
	 * 
	 * @param parsedMessageCache
	 *            the parsed message cache.
	 * @param delegate
	 *            the delegate type.
	 */
	CheckPromotedMessageFormatType(ParsedMessageCache parsedMessageCache, MessageFormatType delegate) {
		this.parsedMessageCache = parsedMessageCache;
		this.delegate = delegate;
	}

	@Override
	public boolean acceptsDefinition(Definition definition) throws DefinitionException {
		return delegate.acceptsDefinition(definition);
	}

	@Override
	public boolean allowsDefinition() {
		return delegate.allowsDefinition();
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public String getDescription() {
		return delegate.getDescription();
	}

	@Override
	public MessageFormat newMessageFormat(Definition definition) throws MessageFormatException {
		MessageFormat messageFormat = delegate.newMessageFormat(definition);
		return new CheckPromotedMessageFormat(parsedMessageCache, messageFormat);
	}

	@Override
	public boolean requiresDefinition() {
		return delegate.requiresDefinition();
	}

}

/*
 * A MessageFormat that never looks at message content and carries no definition. Every parse
 * method returns a ParsedMessage that pairs this format with a new NonParsingMessageXPathContext,
 * whatever message, bytes or charset it is given.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.message.Message;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.ParsedMessage;
import com.ixtero.rhapsody.messageparsing.xpath.spi.NonParsingMessageXPathContext;
import com.ixtero.rhapsody.model.definition.Definition;

public class NonParsingMessageFormat implements MessageFormat {

	/**
	 * The type that created this format; NonParsingMessageFormatType passes itself here, and
	 * getType reports it.
	 */
	private final MessageFormatType type;

	protected NonParsingMessageFormat(MessageFormatType type) {
		this.type = type;
	}

	public MessageFormatType getType() {
		return type;
	}

	public Definition getDefinition() {
		return null;
	}

	/**
	 * The message is not read, and each call builds a separate context.
	 */
	public ParsedMessage parseMessage(Message message) {
		return new ParsedMessage(this, new NonParsingMessageXPathContext());
	}

	public ParsedMessage newMessageXPathContext(byte[] bytes) {
		return new ParsedMessage(this, new NonParsingMessageXPathContext());
	}

	public ParsedMessage newMessageXPathContext(byte[] bytes, String charset) {
		return new ParsedMessage(this, new NonParsingMessageXPathContext());
	}
}

/*
 * A format type for messages that are not parsed. It never accepts, requires or allows a
 * definition. Each newMessageFormat call returns a new NonParsingMessageFormat bound to this type.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.model.definition.Definition;

public class NonParsingMessageFormatType implements MessageFormatType {
	/**
	 * Decoded once when the class loads; getName and getDescription both return this same interned
	 * string.
	 */
	private static final String NAME = decode("g\015k!");

	/** XORs each character with a repeating five-value key. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 41;
					break;
				case 1:
					key = 66;
					break;
				case 2:
					key = 37;
					break;
				case 3:
					key = 100;
					break;
				default:
					key = 13;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The argument is ignored, so any definition passed in is dropped; allowsDefinition returning
	 * false tells callers not to supply one.
	 */
	public MessageFormat newMessageFormat(Definition ignored) {
		return new NonParsingMessageFormat(this);
	}

	public boolean acceptsDefinition(Definition ignore) {
		return false;
	}

	public boolean requiresDefinition() {
		return false;
	}

	public boolean allowsDefinition() {
		return false;
	}

	public String getDescription() {
		return NAME;
	}

	public String getName() {
		return NAME;
	}
}

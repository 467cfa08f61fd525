/*
 * Converts a MessageFormat to a string that can be persisted, and back again. encodeMessageFormat
 * writes the type's description, then the separator and the definition name when the format has a
 * definition. decodeMessageFormat splits that string and fetches the definition from the
 * DefinitionService. It then scans the MessageFormatFactory's types for a matching description and
 * builds a new format. An empty string stands for no format, and failures while decoding are
 * logged at info level and return null instead of throwing.
 */
package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatFactory;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;
import com.ixtero.rhapsody.model.definition.DefinitionNotFoundException;
import com.ixtero.rhapsody.model.definition.DefinitionService;

import java.util.Iterator;

import org.apache.log4j.Logger;

class MessageFormatSerializer {
	private static final Logger LOG = Logger.getLogger(MessageFormatSerializer.class);
	/**
	 * Encoding and decoding share this value, so changing it makes strings written earlier decode
	 * as a bare description that matches no type.
	 */
	private static final String ENCODED_FORMAT_SEPARATOR = decode("\015");

	// encoded text used in the log messages
	private static final String[] TEXT = {
		decode("c\0314OSC\036#\012D\027\0344\034SV\0264OFX\003<\016T\027\022>\032LSQ?\000T\027\0234OMV\0254A"), decode("\027\0034\036U^\0034\034\000VQ5\012F^\0378\033IX\037}OAY\025q\001OY\024q\030ADQ7\000UY\025\177"), decode("\033Q&\007IT\031q\006T\027\025>\012S\027\037>\033\000V\035=\000W\014Q8\033\000^\002q\032SR\025q\030IC\031>\032T\027\036?\012\016"), decode("c\0314ODR\0278\001IC\030>\001\000"),
		decode("\027\0367OT_\024q\034TX\0034\013\000Z\024\"\034AP\024q\011OE\0340\033\000@\020\"ONX\005q\011OB\0375A"), decode("\033Q&\007IT\031q\006T\027\025>\012S\027\037>\033\000V\0222\012PC_"), decode("\027\022>\032LSQ?\000T\027\0234OLX\0205\012D\031"), decode("\027\0060\034\000D\005>\035ESQ&\006T_Q%\007E\027\0254\011IY\030%\006OYQ"),
		decode("\031"), decode("y\036q\035EP\030\"\033EE\0245OMR\002\"\016GRQ7\000RZ\020%OTN\0014OIDQ?\016MR\025q"), decode("c\0314OMR\002\"\016GRQ7\000RZ\020%OTN\0014O"), decode("c\0314ODR\0278\001IC\030>\001\000")
	};

	private final MessageFormatFactory formatFactory;
	private final DefinitionService definitionService;

	MessageFormatSerializer(MessageFormatFactory formatFactory,
			DefinitionService definitionService) {
		this.formatFactory = formatFactory;
		this.definitionService = definitionService;
	}

	/** XORs each character with a repeating five-value key. */
	private static String decode(String encoded) {
		// XOR with the same key restores the input, so applying decode to its own output gives the
		// original back; the result is interned so equal texts share one instance.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 55;
					break;
				case 1:
					key = 113;
					break;
				case 2:
					key = 81;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 32;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Returns null for null or empty input. For example, with description "D" and definition "N",
	 * index is 1, formatName is "D" and "N" is looked up. A DefinitionNotFoundException is only
	 * logged, and decoding goes on with a null definition.
	 */
	MessageFormat decodeMessageFormat(String s) {
		if (null != s) {
			// reverse - this.encodeMessageFormat(MessageFormat)
			Definition definition = null;
			final String formatName;
			int index = s.length();
			if (index == 0) {
				// nothing was persisted
				return null;
			} else {
				index = s.indexOf(ENCODED_FORMAT_SEPARATOR);
				final String definitionName;
				// Only a positive index splits the string: a string that starts with the separator
				// (index 0) or lacks it (-1) is taken whole as the description.
				if (index > 0) {
					// format type description followed by a definition name
					formatName = s.substring(0, index);
					// A trailing separator with nothing after it leaves definition null, just as
					// if there were no separator.
					if (s.length() > index + ENCODED_FORMAT_SEPARATOR.length()) {
						definitionName = s.substring(index
								+ ENCODED_FORMAT_SEPARATOR.length());
						try {
							definition = this.definitionService.getDefinition(definitionName);
						} catch (DefinitionNotFoundException e) {
							LOG.info(TEXT[3] + definitionName + TEXT[4]);
						}
					}
				} else {
					// no separator - the whole string is the format type description
					formatName = s;
				}
			}
			try {
				// The first type whose description matches decides the result, except when it
				// rejects the definition; then the scan continues to later types with the same
				// description.
				for (Iterator<MessageFormatType> i = this.formatFactory.getMessageFormatTypes(); i.hasNext();) {
					MessageFormatType messageFormatType = i.next();
					if (messageFormatType.getDescription().equals(formatName)) {
						// A required but missing definition ends decoding with null at once,
						// without trying other matching types.
						if (messageFormatType.requiresDefinition()
								&& null == definition) {
							LOG.info(TEXT[10]
									+ messageFormatType.getDescription()
									+ TEXT[1]);
							return null;
						}
						// A type that forbids definitions is still built, with the looked-up
						// definition dropped.
						if (messageFormatType
								.allowsDefinition() == false
								&& definition != null) {
							LOG.info(TEXT[10]
									+ messageFormatType.getDescription()
									+ TEXT[7]
									+ definition.getDefinitionName()
									+ TEXT[2]);
							return messageFormatType.newMessageFormat(null);
						}
						if (null != definition) {
							if (messageFormatType.allowsDefinition()
									&& messageFormatType
											.acceptsDefinition(definition) == false) {
								LOG.info(TEXT[10]
										+ messageFormatType.getDescription()
										+ TEXT[7]
										+ definition.getDefinitionName()
										+ TEXT[5]);
								continue;
							}
							return messageFormatType
									.newMessageFormat(definition);
						}
						return messageFormatType
								.newMessageFormat(null);
					}
				}
			} catch (DefinitionException e) {
				// acceptsDefinition, which declares DefinitionException, is only called when
				// definition is non-null, which is what the assert records.
				assert definition != null;
				LOG.info(TEXT[11]
						+ definition.getDefinitionName()
						+ TEXT[6], e);
			} catch (MessageFormatException e) {
				LOG.info(TEXT[0], e);
			}
			// Reached when no type matched or after a logged exception.
			LOG.info(TEXT[9] + formatName + TEXT[8]);
		}
		return null;
	}

	/** Encodes a message format into a String so that it
	 * can be persisted.
	 * Reverse: decodeMessageFormat(String)
	 */
	String encodeMessageFormat(final MessageFormat messageFormat) {
		final String s;
		if (null != messageFormat) {
			// The non-parsing type encodes to "" just like a null format, so decoding it yields
			// null rather than a non-parsing format.
			if (messageFormat.getType().equals(this.formatFactory.getNonParsingMessageFormatType())) {
				// no need to persist
				s = "";
			} else {
				// The auto type is not expected here.
				assert !(messageFormat.getType().equals(this.formatFactory
						.getAutoMessageFormatType()));
				// For example, description "D" with definition "N" gives "D", the separator, then
				// "N"; without a definition the result is just "D".
				StringBuffer sb = new StringBuffer(messageFormat.getType()
						.getDescription());
				Definition definition = messageFormat.getDefinition();
				if (null != definition) {
					sb.append(ENCODED_FORMAT_SEPARATOR);
					sb.append(definition.getDefinitionName());
				}
				s = sb.toString();
			}
		} else {
			// messageFormat does not exist
			s = "";
		}
		return s;
	}

}

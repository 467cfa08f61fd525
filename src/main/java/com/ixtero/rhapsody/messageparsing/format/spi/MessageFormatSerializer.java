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
	private static final String ENCODED_FORMAT_SEPARATOR = decode("");

	// encoded text used in the log messages
	private static final String[] TEXT = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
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
				if (index > 0) {
					// format type description followed by a definition name
					formatName = s.substring(0, index);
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
				for (Iterator i = this.formatFactory.getMessageFormatTypes(); i.hasNext();) {
					MessageFormatType messageFormatType = (MessageFormatType)i.next();
					if (messageFormatType.getDescription().equals(formatName)) {
						if (messageFormatType.requiresDefinition()
								&& null == definition) {
							LOG.info(TEXT[10]
									+ messageFormatType.getDescription()
									+ TEXT[1]);
							return null;
						}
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
				assert definition != null;
				LOG.info(TEXT[11]
						+ definition.getDefinitionName()
						+ TEXT[6], e);
			} catch (MessageFormatException e) {
				LOG.info(TEXT[0], e);
			}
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
			if (messageFormat.getType().equals(this.formatFactory.getNonParsingMessageFormatType())) {
				// no need to persist
				s = "";
			} else {
				assert !(messageFormat.getType().equals(this.formatFactory
						.getAutoMessageFormatType()));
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

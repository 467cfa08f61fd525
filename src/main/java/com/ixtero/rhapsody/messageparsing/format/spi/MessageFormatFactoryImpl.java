package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.messageparsing.cache.ParsedMessageCache;
import com.ixtero.rhapsody.messageparsing.format.AutoMessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatFactory;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.messageparsing.format.spi.xml.XMLMessageFormatType;
import com.ixtero.rhapsody.model.ModelService;
import com.ixtero.rhapsody.model.definition.Definition;
import com.ixtero.rhapsody.model.definition.DefinitionException;
import com.ixtero.rhapsody.model.definition.DefinitionService;
import com.ixtero.rhapsody.module.filter.RouteInfo;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Default implementation of {@link MessageFormatFactory}. It provides the built-in
 * {@link XMLMessageFormatType}, {@link NonParsingMessageFormatType} and {@link AutoMessageFormatType}, and matches
 * definitions against a list of registered message format types.
 * 
 * <br/>
 * Each registered {@link MessageFormatType} is wrapped in a {@link PropertyMessageFormatType}, then in a
 * {@link CheckPromotedMessageFormatType}, and finally in a {@link CacheMessageFormatType}.
 */
public final class MessageFormatFactoryImpl implements MessageFormatFactory {

	/**
	 * Encoded message texts, decoded when the class is loaded.
	 */
	private static final String[] strings = { decode("f\006egH[\032$mH\010\017*x@I\035ekNK\0145~^\010\035-o\015L\014#cCA\035,eC\010"), decode("\010\012*\177ALI+eY\010\013 *AG\010!oI\010\035**]A\012.*L\010\004 y^I\016 *KG\033(kY\006"), decode("|\001 *IM\017,dD\\\000*d\015") };

	/**
	 * An internal non-extensible MessageFormatType which performs no parsing.
	 */
	private final NonParsingMessageFormatType nonParsingMessageFormatType = new NonParsingMessageFormatType();
	/**
	 * An internal non-extensible MessageFormatType which parses XML messages.
	 */
	private final XMLMessageFormatType xmlMessageFormatType = new XMLMessageFormatType();
	/**
	 * An internal non-extensible MessageFormatType which auto detects the message format.
	 */
	private final AutoMessageFormatType autoMessageFormat;

	/**
	 * List of all registered message format types.
	 */
	private final CopyOnWriteArrayList<MessageFormatType> registeredFormatTypes = new CopyOnWriteArrayList<MessageFormatType>();
	/**
	 * The Cache for parsed messages.
	 */
	private final ParsedMessageCache parsedMessageCache;

	/**
	 * Constructor.
	 *
	 * @param parsedMessageCache
	 *            the Cache for parsed messages.
	 * @param modelService
	 *            the Model service.
	 * @param definitionService
	 *            the Definition service.
	 */
	public MessageFormatFactoryImpl(final ParsedMessageCache parsedMessageCache, final ModelService modelService,
			final DefinitionService definitionService) {
		this.parsedMessageCache = parsedMessageCache;
		autoMessageFormat = new AutoMessageFormatType(modelService, this, new MessageFormatSerializer(this, definitionService),
				parsedMessageCache);
	}

	/**
	 * Decodes an obfuscated string by XOR-ing each character with a repeating five-value key.
	 *
	 * @param encoded
	 *            the encoded text.
	 * @return the decoded, interned text.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 40;
				break;
			case 1:
				key = 105;
				break;
			case 2:
				key = 69;
				break;
			case 3:
				key = 10;
				break;
			default:
				key = 45;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public AutoMessageFormat getAutoMessageFormat(RouteInfo routeInfo) {
		return autoMessageFormat.newMessageFormat(routeInfo);
	}

	@Override
	public Iterator<MessageFormatType> getMessageFormatTypes() {
		return registeredFormatTypes.iterator();
	}

	@Override
	public MessageFormat getMessageFormat(Definition definition) throws MessageFormatException {

		try {
			for (MessageFormatType type : registeredFormatTypes) {
				if (type.acceptsDefinition(definition)) {
					return type.newMessageFormat(definition);
				}
			}
		} catch (DefinitionException e) {
			throw new MessageFormatException(strings[2] + definition.getDefinitionName() + strings[1], e);
		}

		throw new MessageFormatException(strings[0] + definition.getDefinitionName() + ".");
	}

	/**
	 * Register a new MessageFormatType.
	 *
	 * @param type
	 *            the MessageFormatType.
	 */
	public void registerMessageFormatType(MessageFormatType type) {
		registeredFormatTypes.add(new CacheMessageFormatType(new CheckPromotedMessageFormatType(parsedMessageCache, new PropertyMessageFormatType(
				type))));
	}

	/**
	 * Remove the MessageFormatType.
	 *
	 * @param type
	 *            the MessageFormatType.
	 */
	public void unregisterMessageFormatType(MessageFormatType type) {
		for (MessageFormatType registered : registeredFormatTypes) {
			if (registered.getName().equals(type.getName())) {
				registeredFormatTypes.remove(registered);
			}
		}
	}

	@Override
	public MessageFormatType getAutoMessageFormatType() {
		return autoMessageFormat;
	}

	@Override
	public MessageFormatType getNonParsingMessageFormatType() {
		return nonParsingMessageFormatType;
	}

	@Override
	public MessageFormatType getXMLMessageFormatType() {
		return xmlMessageFormatType;
	}
}

package com.ixtero.rhapsody.messageparsing.format.spi;

import com.ixtero.rhapsody.messageparsing.format.MessageFormat;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatException;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatFactory;
import com.ixtero.rhapsody.messageparsing.format.MessageFormatType;
import com.ixtero.rhapsody.model.PropertyExtractionDefinition;
import com.ixtero.rhapsody.model.Route;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * An {@link Iterator} of {@link MessageFormat} over a {@link Route}. This will iterate over any
 * {@link PropertyExtractionDefinition} within a {@link Route} and then fall back to the given
 * {@link MessageFormatType}s that do not require a definition.
 */
final class FormatIterator implements Iterator<MessageFormat> {

	/**
	 * Encoded message texts, decoded when the class is loaded.
	 */
	private static final String[] strings = { decode("5n:\015\006\010r{\007\006[gu\022\016\032u:\003\014\016m~@\001\036!w\001\007\036!|\017\021[ur\005C\011no\024\006\\r:\004\006\035ht\011\027\022nt@"), decode("U"), decode("U"), decode("5n:\015\006\010r{\007\006[gu\022\016\032u:\003\014\016m~@\001\036!w\001\007\036!u\006C\017i\177@\027\002q\177@"), decode("=nh\015\002\017r:\003\002\025ou\024C\031d:\022\006\026nl\005\007[gh\017\016[ur\011\020[hn\005\021\032uu\022M") };

	/**
	 * The log for this class.
	 */
	private static final Logger LOG = Logger.getLogger(FormatIterator.class);

	/**
	 * State indicating we are using the promoted MessageFormat.
	 */
	private static final int PROMOTED = 0;
	/**
	 * State indicating we are using the Route.
	 */
	private static final int ROUTES = 1;
	/**
	 * State indicating we are using the MessageFormatType.
	 */
	private static final int TYPES = 2;

	/**
	 * The next MessageFormat.
	 */
	private MessageFormat nextFormat;
	/**
	 * The Iterator of PropertyExtractionDefinitions.
	 */
	private final Iterator<PropertyExtractionDefinition> itDefns;
	/**
	 * The Iterator of MessageFormatTypes.
	 */
	private final Iterator<MessageFormatType> itTypes;
	/**
	 * The Route.
	 */
	private final Route route;
	/**
	 * The state.
	 */
	private int state = PROMOTED;
	/**
	 * A promoted MessageFormat that should be used first. This is optional, and maybe null.
	 */
	private final MessageFormat promotedFormat;
	/**
	 * The MessageFormatFactory.
	 */
	private final MessageFormatFactory factory;

	/**
	 * Create the iterator.
	 *
	 * @param factory
	 *            the MessageFormatFactory.
	 * @param promotedFormat
	 *            a promoted MessageFormat that is used first. This may be null.
	 * @param route
	 *            the Route. We iterate over any {@link PropertyExtractionDefinition} within a {@link Route}. This may be
	 *            null.
	 * @param itTypes
	 *            an optional additional list of {@link MessageFormatType}.
	 */
	FormatIterator(MessageFormatFactory factory, MessageFormat promotedFormat, Route route, Iterator<MessageFormatType> itTypes) {
		this.factory = factory;
		this.promotedFormat = promotedFormat;
		this.route = route;
		if (null != this.route) {
			itDefns = this.route.getPropertyExtractionDefinitions().iterator();
		} else {
			itDefns = Collections.<PropertyExtractionDefinition>emptyList().iterator();
		}
		if (null != itTypes) {
			this.itTypes = itTypes;
		} else {
			this.itTypes = Collections.<MessageFormatType>emptyList().iterator();
		}

		nextFormat = fetchNext();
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
				key = 123;
				break;
			case 1:
				key = 1;
				break;
			case 2:
				key = 26;
				break;
			case 3:
				key = 96;
				break;
			default:
				key = 99;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException(strings[4]);
	}

	/**
	 * Find the next element.
	 *
	 * @return the next {@link MessageFormat} or null.
	 */
	private MessageFormat fetchNext() {

		if (PROMOTED == state) {
			state = ROUTES;
			if (null != promotedFormat) {
				return promotedFormat;
			}
		}

		if (ROUTES == state) {
			while (itDefns.hasNext()) {
				final PropertyExtractionDefinition definition = itDefns.next();
				try {
					return factory.getMessageFormat(definition.getDefinition());

				} catch (MessageFormatException e) {
					final Logger log = (null == route) ? LOG : route.getRouteInfo().getLogger();
					log.error(strings[0] + definition.getDefinition().getDefinitionName() + strings[1],
							e);
				}
			}
			state = TYPES;
		}

		if (TYPES == state) {
			while (itTypes.hasNext()) {
				final MessageFormatType type = itTypes.next();
				try {
					if (!type.requiresDefinition()) {
						return type.newMessageFormat(null);
					}
				} catch (MessageFormatException e) {
					LOG.error(strings[3] + type.getDescription() + strings[2], e);
				}
			}
			return null;
		}
		return null;
	}

	@Override
	public boolean hasNext() {
		return null != nextFormat;
	}

	@Override
	public MessageFormat next() {
		if (null == nextFormat)
			throw new NoSuchElementException();

		final MessageFormat next = nextFormat;
		nextFormat = fetchNext();

		return next;
	}
}

/*
 * Wraps a parsed XML DOM document in a JXPath context so callers can read, count, insert and
 * remove values by either a real XPath or a dotted element path. Messages arrive as streams or
 * bytes and are parsed by setMessage, which records the root element's local name and, when an XML
 * definition was supplied, rejects any root not among that definition's document names. Dotted
 * paths become XPaths through toXMLXPath, getXPath and parseAndGet, which may leave a trailing
 * attribute name in the shared attribute field; the calling method reads and clears it, so a
 * conversion must be consumed before the next one starts. Inserts build missing elements through
 * DOMNodeFactory, and getOutputMessage serializes the document back to bytes.
 */
package com.ixtero.rhapsody.messageparsing.xpath.spi;

import com.ixtero.rhapsody.messageparsing.definition.DefinitionType;
import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.symphonia.xpath.XPathContextFactory;
import com.orionhealth.symphonia.xml.xpf.XPFDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.model.dom.DOMNodePointer;
import org.apache.xerces.util.EncodingMap;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLMessageXPathContext extends AbstractMessageXPathContext {

	/**
	 * A fresh DocumentBuilder is taken from this factory for every message parsed.
	 */
	private final DocumentBuilderFactory documentBuilderFactory;

	/**
	 * Attribute name split off by the most recent path conversion; each public method that
	 * triggers a conversion reads it and resets it to null, including on its failure paths.
	 */
	private String attribute = null;
	/**
	 * Local name of the current message's root element, null until a message is parsed; dotted
	 * paths are anchored under it.
	 */
	private String rootTag = null;
	/**
	 * Document names from an XML definition; stays null without one, which turns off the root-name
	 * check in setMessage.
	 */
	private Set<String> docNames = null;

	/**
	 * No message is parsed here, so a message must be supplied through setMessageBytes before any
	 * path method is used.
	 */
	public XMLMessageXPathContext(final DocumentBuilderFactory documentBuilderFactory) {
		super(null);
		this.documentBuilderFactory = documentBuilderFactory;
	}

	public XMLMessageXPathContext(final DocumentBuilderFactory documentBuilderFactory, InputStream is) throws XPathException {
		super(null);
		this.documentBuilderFactory = documentBuilderFactory;
		setMessage(new InputSource(is));
	}

	/**
	 * For a definition whose type is not XML, docNames stays null and any root element is
	 * accepted.
	 */
	public XMLMessageXPathContext(final DocumentBuilderFactory documentBuilderFactory, LoadedDefinition definition) {
		super(definition);
		this.documentBuilderFactory = documentBuilderFactory;
		if (definition.getDefinitionType() != DefinitionType.XML) {
			return;
		}
		final XPFDefinition xpfDef = definition.getXmlMessageDefinition();
		docNames = new HashSet<String>();
		for (int i=0; i < xpfDef.getDocumentCount(); i++) {
			docNames.add(xpfDef.getDocumentAt(i).getName());
		}
	}

	/**
	 * Chains to the definition constructor first so docNames is filled before setMessage checks
	 * the root.
	 */
	public XMLMessageXPathContext(final DocumentBuilderFactory documentBuilderFactory, LoadedDefinition definition, InputStream is) throws XPathException {
		this(documentBuilderFactory, definition);
		setMessage(new InputSource(is));
	}

	@Override
	public String getMessageName() {
		return rootTag;
	}

	@Override
	public void setMessageBytes(byte[] messageBytes) throws XPathException {
		setMessage(new InputSource(new ByteArrayInputStream(messageBytes)));
	}

	@Override
	public void setMessageBytes(byte[] messageBytes, String encoding) throws XPathException {
		final InputSource is = new InputSource(new ByteArrayInputStream(messageBytes));
		is.setEncoding(encoding);
		setMessage(is);
	}

	/**
	 * Root names are compared without namespace prefix: "ns:Order" has its colon at index 2 and
	 * becomes "Order"; a name starting with a colon is kept whole because the test needs an index
	 * above zero. The name check runs before rootTag and context are assigned, so a rejected
	 * message leaves the previously loaded message in place. All four parse and configuration
	 * failures are wrapped in the same XPathException.
	 */
	private void setMessage(InputSource is) throws XPathException {
		try {
			final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			final Document document = documentBuilder.parse(is);
			String tag = document.getDocumentElement().getNodeName();
			final int colonIndex = tag.indexOf(':');
			if (colonIndex > 0)
				tag = tag.substring(colonIndex+1);
			if (docNames != null) {
				if (!docNames.contains(tag)) {
					throw new XPathException(STRINGS[2]);
				}
			}
			rootTag = tag;
			context = XPathContextFactory.newContext(document);
		} catch (ParserConfigurationException e) {
			throw new XPathException(STRINGS[1], e);
		} catch (FactoryConfigurationError e) {
			throw new XPathException(STRINGS[1], e);
		} catch (SAXException e) {
			throw new XPathException(STRINGS[1], e);
		} catch (IOException e) {
			throw new XPathException(STRINGS[1], e);
		}
	}

	@Override
	public MessageXPathContext.OutputMessage getOutputMessage() {
		// The DOM document is recovered from the JXPath context bean, so a message must have been
		// set or this cast has nothing to work on.
		final Document document = (Document)context.getContextBean();
		final String encoding = document.getXmlEncoding();
		final OutputFormat format = new OutputFormat(document, encoding, true);
		try {
			// The document's declared XML encoding drives both the serializer and the charset name
			// reported with the bytes, mapped from its IANA name to the Java name.
			String charsetName = EncodingMap.getIANA2JavaMapping(format.getEncodingInfo().getIANAName());
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final XMLSerializer serializer = new XMLSerializer(baos, format);
			serializer.asDOMSerializer();
			serializer.serialize(document.getDocumentElement());
			return new OutputMessageImpl(baos.toByteArray(), charsetName);
		} catch (IOException e) {
			final String msg = e.getMessage();
			// The cause's message is appended only when it is non-empty; otherwise a fixed message
			// is used.
			if ((msg != null) && (msg.length() > 0)) {
				throw new RuntimeException(STRINGS[12] + msg, e);
			}
			throw new RuntimeException(STRINGS[11], e);
		}
	}

	@Override
	protected AbstractFactory getFactory() {
		return new DOMNodeFactory();
	}

	/**
	 * Three forms are accepted: "(expr)" is evaluated as the inner expression unchanged, "/a/b"
	 * loses its leading slash and becomes "a/b", and anything else is converted. When
	 * extractXPaths reports no match by returning null, the result is a one-element list holding
	 * null rather than an empty list.
	 */
	@Override
	public List<String> extractValue(final String xpath) throws XPathException {
		if (xpath.startsWith("(") && xpath.endsWith(")")) {
			final String xp = xpath.substring(1, xpath.length() - 1);
			return extractXPathValue(xp);
		}
		if (xpath.startsWith("/")) {
			return extractXPathValue(xpath.substring(1));
		}
		final String realXPath = toXMLXPath(xpath);
		if (attribute == null) {
			final List<String> paths = extractXPaths(realXPath);
			if (paths == null) {
				final List<String> values = new ArrayList<String>();
				values.add(null);
				return values;
			}
			return extractXPathValue(realXPath);
		}
		// The attribute is copied and cleared before lookup so it cannot leak into the next
		// conversion.
		final String attr = attribute;
		attribute = null;
		final List<String> attrPaths = extractAttrPaths(realXPath, attr);
		if (attrPaths == null) {
			final List<String> values = new ArrayList<String>();
			values.add(null);
			return values;
		}
		return extractAttrValues(realXPath, attr);
	}

	/**
	 * Keys are the matched node paths. An empty text value is checked against the marker attribute
	 * that the insert methods write for a null value; if that marker equals the null marker value,
	 * ignoring case, the entry is null instead of "". Values are read from a second query and
	 * paired with paths by position.
	 */
	@Override
	public Map<String, String> extractMap(final String xpath) throws XPathException {
		final Map<String, String> result = new HashMap<String, String>();
		final String realXPath = toXMLXPath(xpath);
		if (attribute == null) {
			final List<String> paths = extractXPaths(realXPath);
			if (paths == null) {
				result.put(realXPath, null);
				return result;
			}
			final List<String> values = extractXPathValue(realXPath);
			for (int i=0; i<paths.size(); i++) {
				String value = values.get(i);
				if (value.length() == 0) {
					final String attrValue = extractAttrValue(paths.get(i), STRINGS[3]);
					if (attrValue != null) {
						value = attrValue.equalsIgnoreCase(STRINGS[5]) ? null : values.get(i);
						result.put(paths.get(i), value);
						continue;
					}
				}
				result.put(paths.get(i), values.get(i));
			}
			return result;
		}
		final String attr = attribute;
		attribute = null;
		final List<String> attrPaths = extractAttrPaths(realXPath, attr);
		if (attrPaths == null) {
			// With no match, the single key is the converted path joined to the attribute name.
			result.put(realXPath + STRINGS[0] + attr, null);
			return result;
		}
		final List<String> attrValues = extractAttrValues(realXPath, attr);
		for (int i=0; i<attrPaths.size(); i++) {
			if (attrValues.get(i).length() == 0) {
				// The "/.." step moves from the attribute to its owning element, where the null
				// marker is stored.
				final String attrValue = extractAttrValue(attrPaths.get(i) + "/..", STRINGS[3]);
				if (attrValue != null) {
					final String value = attrValue.equalsIgnoreCase(STRINGS[5]) ? null : attrValues.get(i);
					result.put(attrPaths.get(i), value);
					continue;
				}
			}
			result.put(attrPaths.get(i), attrValues.get(i));
		}
		return result;
	}

	@Override
	public void insertXPathValue(final String trueXPath, final String value) throws XPathException {
		try {
			final String realXPath = separateAttr(trueXPath);
			if (value == null) {
				if (attribute == null) {
					insertAttrValues(realXPath, STRINGS[3], STRINGS[5]);
					removeXPath(realXPath);
					attribute = null;
					return;
				}
				if (attribute.equalsIgnoreCase(STRINGS[14])) {
					insertAttrValues(realXPath, STRINGS[3], STRINGS[5]);
				}
				removeXPath(realXPath + STRINGS[0] + attribute);
				attribute = null;
				return;
			}
			removeXPath(realXPath + STRINGS[4]);
			if (attribute == null) {
				insertXPathValues(realXPath, value);
			} else {
				insertAttrValues(realXPath, attribute, value);
			}
			attribute = null;
		} catch (JXPathException e) {
			// Clearing here as well keeps a failed insert from handing its attribute to the next
			// call.
			attribute = null;
			throw new XPathException(STRINGS[6] + trueXPath, e);
		} catch (Exception e) {
			attribute = null;
			throw new XPathException(STRINGS[6] + trueXPath, e);
		}
	}

	/**
	 * A parenthesised path is inserted as a raw XPath with no conversion or attribute handling.
	 * Unlike insertXPathValue, a null value writes the null marker on the matched elements
	 * whatever the attribute is, before removing the node or attribute.
	 */
	@Override
	public void insertValue(final String xpathOrElementXPath, final String value) throws XPathException {
		try {
			String realXPath;
			if (xpathOrElementXPath.startsWith("(") && xpathOrElementXPath.endsWith(")")) {
				final String xp = xpathOrElementXPath.substring(1, xpathOrElementXPath.length() - 1);
				insertXPathValues(xp, value);
				return;
			}
			realXPath = toXMLXPath(xpathOrElementXPath);
			if (value == null) {
				insertAttrValues(realXPath, STRINGS[3], STRINGS[5]);
				if (attribute == null) {
					removeXPath(realXPath);
				} else {
					removeXPath(realXPath + STRINGS[0] + attribute);
				}
				attribute = null;
				return;
			}
			removeXPath(realXPath + STRINGS[4]);
			if (attribute == null) {
				insertXPathValues(realXPath, value);
			} else {
				insertAttrValues(realXPath, attribute, value);
			}
			attribute = null;
		} catch (JXPathException e) {
			attribute = null;
			throw new XPathException(STRINGS[6] + xpathOrElementXPath, e);
		} catch (Exception e) {
			attribute = null;
			throw new XPathException(STRINGS[6] + xpathOrElementXPath, e);
		}
	}

	/**
	 * Returns only the first match, or null when the query yields no list or an empty one.
	 */
	private String extractAttrValue(final String xpath, final String attr) {
		final List<String> list = extractAttrValues(xpath, attr);
		if (list == null) {
			return null;
		}
		if (list.size() == 0) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * The attribute name is joined to the element path with a fixed separator before evaluation.
	 */
	private List<String> extractAttrValues(final String xpath, final String attr) {
		return extractXPathValue(xpath + STRINGS[0] + attr);
	}

	private List<String> extractAttrPaths(final String xpath, final String attr) {
		return extractXPaths(xpath + STRINGS[0] + attr);
	}

	@SuppressWarnings("unchecked")
	private void insertAttrValues(final String xpath, final String attr, final String value) throws Exception {
		final Iterator it = context.iteratePointers(xpath);
		context.setFactory(getFactory());
		if (it == null || !it.hasNext()) {
			final String parentPath = firstChildPath(xpath);
			context.createPath(parentPath);
			final DOMNodePointer ptr = (DOMNodePointer) context.getPointer(parentPath);
			insertAttr((Element) ptr.getNode(), attr, value);
		} else {
			while (it.hasNext()) {
				final DOMNodePointer ptr = (DOMNodePointer) it.next();
				final Element element = (Element) ptr.getNode();
				// Both branches leave the attribute holding value; the check only decides between
				// updating in place and adding a new Attr node.
				if (element.hasAttribute(attr)) {
					element.setAttribute(attr, value);
				} else {
					insertAttr(element, attr, value);
				}
			}
		}
	}

	/**
	 * The Attr is created by the element's own document so it can be attached; setAttributeNode
	 * replaces any attribute of the same name.
	 */
	private void insertAttr(final Element element, final String attr, final String value) throws Exception {
		final Attr a = element.getOwnerDocument().createAttribute(attr);
		a.setValue(value);
		element.setAttributeNode(a);
	}

	@Override
	protected String firstChildPath(String prefix) {
		final StringBuilder builder = new StringBuilder();
		final char[] cs = prefix.trim().toCharArray();
		for (int i=0; i<cs.length; i++) {
			if (cs[i] == '*') {
				builder.append('1');
			} else {
				builder.append(cs[i]);
			}
		}
		return builder.toString();
	}

	@Override
	public String getActualParamPointer(String subFunctionName, String actualParam) {
		// If the final step is not an attribute, the whole path's pointer is rendered as a string.
		// For "a/b/@id" the pointer of "a/b" is resolved and "/@id" appended, and
		// insertActualParam passes that string to insertXPathValue, whose separateAttr splits the
		// attribute off again.
		final String actXPath = getActualXPath(subFunctionName, actualParam);
		final int lastSlash = actXPath.lastIndexOf('/');
		if (lastSlash < 0 || actXPath.length() <= lastSlash + 1 || actXPath.charAt(lastSlash+1) != '@') {
			return "" + context.getPointer(actXPath);
		}
		return context.getPointer(actXPath.substring(0, lastSlash)) + actXPath.substring(lastSlash);
	}

	@Override
	public void insertActualParam(String subFunctionName, String actualParam, String value) throws XPathException {
		insertXPathValue(getActualParamPointer(subFunctionName, actualParam), value);
	}

	/**
	 * Turns a dotted path into a slash path under the root without shifting indexes or splitting
	 * attributes. With rootTag "Order", "Item.Qty" becomes "Order/Item/Qty" and "Order.Item"
	 * becomes "Order/Item". A path already holding a slash gets "Order/" prefixed when it lacks
	 * it, and with no definition a leading slash returns the path unchanged.
	 */
	@Override
	public String toElementXPath(final String xpathOrElementXPath) {
		if (xpathOrElementXPath == null || xpathOrElementXPath.length() == 0) {
			return xpathOrElementXPath;
		}
		String prefix;
		if (getDefinition() == null && xpathOrElementXPath.charAt(0) == '/') {
			return xpathOrElementXPath;
		} else if (xpathOrElementXPath.indexOf('/') > -1) {
			prefix = rootTag;
			if (prefix != null && !xpathOrElementXPath.startsWith(rootTag + "/")) {
				return rootTag + "/" + xpathOrElementXPath;
			}
		} else {
			prefix = rootTag;
		}
		StringBuilder builder;
		if (prefix != null && xpathOrElementXPath.startsWith(rootTag + ".")) {
			builder = new StringBuilder();
		} else {
			builder = new StringBuilder(rootTag + "/");
		}
		char[] cs = xpathOrElementXPath.trim().toCharArray();
		for (int i=0; i<cs.length; i++) {
			if (cs[i] == '.') {
				builder.append('/');
			} else {
				builder.append(cs[i]);
			}
		}
		return builder.toString();
	}

	@Override
	public String toXPath(final String xpathOrElementXPath) throws XPathException {
		String result = toXMLXPath(xpathOrElementXPath);
		if (attribute != null) {
			result += STRINGS[0] + attribute;
			attribute = null;
		}
		return result;
	}

	private String separateAttr(final String xpath) {
		// For "a/b/@id" the slash is at index 3 and the length 8 exceeds 5, so attribute becomes
		// "id" and "a/b" is returned; at least one character must follow the "@".
		final int lastSlash = xpath.lastIndexOf('/');
		if (xpath.length() > lastSlash+2 && xpath.charAt(lastSlash+1) == '@') {
			attribute = xpath.substring(lastSlash + 2, xpath.length());
			return xpath.substring(0, lastSlash);
		}
		return xpath;
	}

	private String toXMLXPath(final String xpathOrElementXPath) throws XPathException {
		// Paths beginning with "/" skip conversion. The final replacements let "^" and "~" stand
		// for "." and "-" in names, since "." already serves as the level separator in dotted
		// paths.
		if (xpathOrElementXPath == null || xpathOrElementXPath.length() == 0) {
			return xpathOrElementXPath;
		}
		final String xpath;
		if (xpathOrElementXPath.charAt(0) == '/') {
			xpath = xpathOrElementXPath;
		} else {
			xpath = getXPath(xpathOrElementXPath);
		}
		return xpath.replace('^', '.').replace('~', '-');
	}

	private String getXPath(final String elementXPath) throws XPathException {
		String result;
		if (getDefinition() == null && rootTag == null) {
			result = parseAndGet(elementXPath);
			final int lastSlash = result.lastIndexOf('/');
			if (lastSlash == -1) {
				return result;
			}
			if (result.length() > lastSlash+2 && result.charAt(lastSlash+1) == '@') {
	    		attribute = result.substring(lastSlash + 2, result.length());
				return result.substring(0, lastSlash);
			}
			return result;
		}
		// A definition exists but no message has been parsed, so there is no root to anchor to.
		if (rootTag == null) {
			throw new XPathException(STRINGS[8] + elementXPath + STRINGS[10]);
		}
		if (elementXPath.startsWith(rootTag + ".")) {
			result = parseAndGet(elementXPath);
		} else {
			result = parseAndGet(rootTag + "." + elementXPath);
		}
		final int lastSlash = result.lastIndexOf('/');
		if (lastSlash == -1) {
			return result;
		}
		// A converted path ending in a slash has no final step to use as the attribute name.
		if (result.length() < lastSlash + 2) {
			throw new XPathException(STRINGS[8] + elementXPath + STRINGS[10]);
		}
		attribute = result.substring(lastSlash + 1, result.length());
		if (attribute.equalsIgnoreCase(STRINGS[9])) {
    		attribute = null;
		}
		return result.substring(0, lastSlash);
	}

	/**
	 * Dots become slashes, zero-based indexes become one-based and "[*]" is dropped: "Item[0].Qty"
	 * gives "Item[1]/Qty", "Item[12]" gives "Item[13]", and "Item[*].Qty" gives "Item/Qty". Empty
	 * brackets give an empty digit string, which fails parsing and is reported as an error.
	 */
	private String parseAndGet(final String elementXPath) throws XPathException {
		final StringBuilder path = new StringBuilder();
		final char[] chars = elementXPath.trim().toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '.') {
				path.append('/');
			} else if (chars[i] == '[') {
				// Anything other than exactly "[*]" is an index; a single character followed by
				// "]" takes the short branch below.
				if (chars.length <= i + 2 || chars[i + 1] != '*' || chars[i + 2] != ']') {
					int closeBracket = i;
					if (chars.length <= i + 2 || chars[i + 2] != ']') {
						// Look for a ']' after the '['
						closeBracket = elementXPath.indexOf(']', closeBracket);
						if (closeBracket == -1) {
							throw new XPathException(elementXPath + STRINGS[13]);
						}
						final StringBuilder digits = new StringBuilder();
						for (int j = i + 1; j < closeBracket; j++) {
							if (!Character.isDigit(chars[j])) {
								// Something between '[' and ']' that isn't a digit
								throw new XPathException(elementXPath + STRINGS[13]);
							}
							digits.append(chars[j]);
						}
						try {
							// Parse the array index and increment by 1
							path.append("[" + (Integer.parseInt(digits.toString()) + 1) + "]");
						} catch (NumberFormatException e) {
							throw new XPathException(elementXPath + STRINGS[13]);
						}
						i = closeBracket;
						continue;
					}
					try {
						// Increment the array index by 1
						path.append("[" + (Integer.parseInt("" + chars[i + 1]) + 1) + "]");
					} catch (NumberFormatException e) {
						throw new XPathException(elementXPath + STRINGS[13]);
					}
					i += 2;
					continue;
				}
				// Together with the loop's own increment this skips "*]", so nothing is written
				// for a wildcard.
				i += 2;
			} else {
				path.append(chars[i]);
			}
		}
		return path.toString();
	}

	@Override
	public int getCount(final String xpathOrElementXPath) throws XPathException {
		if (xpathOrElementXPath == null) {
			return 0;
		}
		if (xpathOrElementXPath.length() == 0) {
			return 0;
		}
		try {
			String xpath;
			if (xpathOrElementXPath.charAt(0) != '/') {
				xpath = toElementXPath(xpathOrElementXPath);
			} else {
				xpath = xpathOrElementXPath;
			}
			final Object value = context.getValue(STRINGS[15] + xpath + ")");
			if (value == null) {
				return 0;
			}
			return ((Double)value).intValue();
		} catch (Exception e) {
			throw new XPathException(STRINGS[16], e);
		}
	}

	@Override
	protected String replaceCharsInXPath(String xpath) {
		return xpath.replace('^', '.').replace('~', '-');
	}

	@Override
	protected boolean processLevel(StringBuilder xpath, final String tag, final String prefix) {
		boolean result = false;
		int startPos = tag.indexOf('[');
		if (startPos == -1) {
			xpath.append(prefix);
			result = true;
		} else {
			String xmlTag = tag.substring(0, startPos);
			if (xmlTag.equalsIgnoreCase(prefix)) {
				xpath.append(tag);
				result = false;
			} else {
				xpath.append(prefix);
				result = true;
			}
		}
		return result;
	}

	@Override
	public Object getReadableRootElement() {
		throw new UnsupportedOperationException(STRINGS[7]);
	}

	@Override
	public Object getWritableRootElement() {
		throw new UnsupportedOperationException(STRINGS[7]);
	}

	@Override
	public List<Object> validate() {
		throw new UnsupportedOperationException(STRINGS[7]);
	}

	/**
	 * Used by JXPath's createPath to build missing steps; only Element parents are handled, and
	 * returning false for anything else lets createPath report the failure.
	 */
	static class DOMNodeFactory extends AbstractFactory {
		@Override
		public boolean createObject(
			final JXPathContext context,
			final Pointer pointer,
			final Object parent,
			final String name,
			final int index)
		{
			boolean result = false;
			if (parent instanceof Element) {
				switch (((Element) parent).getNodeType()) {
					case Node.ENTITY_NODE :
					case Node.ELEMENT_NODE :
						addElement((Element) parent, index, name);
						result = true;
						break;
				}
			}
			return result;
		}
		/**
		 * Counts existing children with the given name, then appends empty elements until the
		 * count exceeds index, with -1 treated as 0. With index 2 and one existing "Item", the
		 * count starts at 1 and two elements are appended, leaving three.
		 */
		private void addElement(final Node parent, final int index, final String name) {
			int count = index;
			Node node = parent.getFirstChild();
			int highestIndex = 0;
			while (true) {
				// The count happens before the null check so the last sibling is counted before
				// the loop ends.
				if (node != null && node.getNodeName().equals(name)) {
					highestIndex ++;
				}
				if (node == null) {
					break;
				}
				node = node.getNextSibling();
			}
			if (count == -1) {
				count = 0;
			}
			while (highestIndex <= count) {
				final Element e = parent.getOwnerDocument().createElement(name);
				parent.appendChild(e);
				highestIndex ++;
			}
		}
	}

	/**
	 * Messages and names used throughout by position are decoded once at class load; reordering
	 * the encoded array shifts every lookup.
	 */
	private static final String[] STRINGS;
	static {
		final String[] encoded = {
			"K[", "0sq:5\001hg{?\001;wu-\010\1774t7\020;v\177x\024zfi=\000;uix<VX4", "0sq:5\001hg{?\001<g:*\013t`:=\010~y\1776\020;}ix\012t`:<\001xx{*\001\1774x!Do|\177x\000~rs6\015o}u6J", "\012rx", "K[zs4", "\020ia\177", "'zzt7\020;}t+\001i`:9Dmuv-\001;unx\020sq:(\005o|:", "!wqw=\012o4{;\007~gix\015h4t7\020;go(\024tfn=\000;ru*DCYVx\011~gi9\003~g4", "0sq:(\005o|:\177", "Goqb,", "C;w{6\012t`::\001;f\177+\013wb\177<J", "0sq:5\001hg{?\001;wu-\010\1774t7\020;v\177x\027~fs9\010rn\177<J", "0sq:5\001hg{?\001;wu-\010\1774t7\020;v\177x\027~fs9\010rn\177<^;", "Dsuix\005u4s6\022zxs<Drz~=\0345", "\012rx", "\007tat,L", "'zzt7\020;wu-\012o4n0\001;qv=\011~zn+Dz`:,\014~4j9\020s:"
		};
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	// Strings are stored XOR-ed with a repeating five-value key
	private static String decode(final String encoded) {
		// Each character is XOR-ed with a key chosen by its position modulo 5, so position 7 uses
		// 20; applying the same routine twice restores the input. Results are interned, so equal
		// strings share one instance.
		final char[] cs = encoded.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			final int key;
			switch (i % 5) {
				case 0: key = 100; break;
				case 1: key = 27; break;
				case 2: key = 20; break;
				case 3: key = 26; break;
				default: key = 88; break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}


}

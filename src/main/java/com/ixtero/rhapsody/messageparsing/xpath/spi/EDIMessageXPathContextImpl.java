/*
 * Wraps an EDI message in a JXPath context so callers can read, count, write and validate its
 * fields with path expressions. A setMessageBytes overload parses the bytes with the definition's
 * EDI MessageFactory, then stores the root element in the context field, the root's name and the
 * charset used; every other method needs that to have happened first. Definition paths are
 * rewritten by toXPath into JXPath steps, with a leading digit prefixed by '_' and a "[n]" index
 * turned into a "/name_n" child step. Inserts go through JXPath, which calls MessageElementFactory
 * to append missing nodes, and getOutputMessage re-encodes the edited tree with the charset
 * recorded at parse time.
 */
package com.ixtero.rhapsody.messageparsing.xpath.spi;

import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;
import com.ixtero.rhapsody.symphonia.xpath.XPathContextFactory;
import com.orion.symphonia3.MessageElement;
import com.orion.symphonia3.MessageFactory;
import com.orion.symphonia3.ValidationErrorCollection;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.JXPathContextReferenceImpl;
import org.apache.log4j.Logger;

public class EDIMessageXPathContextImpl extends AbstractMessageXPathContext {

	private static final Logger LOG = Logger.getLogger(EDIMessageXPathContextImpl.class);
	/**
	 * Filled once by the static initializer; methods refer to entries by index, so reordering the
	 * masked array changes every message, pattern and path fragment that uses it.
	 */
	private static final String[] STRINGS;
	/**
	 * Name of the root element from the last successful parse, returned by getMessageName; null
	 * before any parse succeeds.
	 */
	private String rootTag;
	/**
	 * Charset name used to decode the input, reused by getOutputMessage so that the output is
	 * encoded with the same charset.
	 */
	private String encoding;

	static {
		final String[] masked = { "i}", "\025\016", "fH\035L\024WS\013\015\036W\000\033\015\027\\O\014L\033W\000\035\002\032]D\035\010YEI\014\004YFH\035L\034\\C\027\010\020\\GXK", "m\177", "fH\035L\015WX\014L\020A\000\026\003\015\022AX\001\034AS\031\013\034\022O\036L\015ZI\013L\035WF\021\002\020FI\027\002W", "fH\035L\024WS\013\015\036W\000\033\015\027\\O\014L\033W\000\034\011\032]D\035\010YEI\014\004YFH\035L\034\\C\027\010\020\\GXK", "fH\035L\032]N\014\011\001F\000\032\011\030\\\000\021\037Y\\O\014L\030\022M\035\037\012SG\035L\034^E\025\011\027F\016", "m\020", "qA\026\002\026F\000\021\002\012WR\014L\030\022V\031\000\014W\000\036\003\013\022T\020\011YBA\012\015\024WT\035\036Y\025", "\025\000\020\015\012\022A\026L\020\\V\031\000\020V\000\021\002\035WXV", "\035\012", "fH\035L\011ST\020L^", "\025\016", "|OX\011\025WM\035\002\015\022I\013L\037]U\026\010YSTX\030\021W\000\010\015\015Z\000_", "\025\000\036\003\013\022T\020\011YBO\021\002\015WR\013L", "|OX\032\030^U\035\037YSR\035L\037]U\026\010YSTX\030\021W\000\010\015\015Z\000_", "|OX\032\030^U\035\037YSR\035L\037]U\026\010YSTX\030\021W\000\010\015\015Z\000_", "qA\026\002\026F\000\033\003\014\\TX\030\021W\000\035\000\034_E\026\030\012\022A\014L\015ZEX\034\030FHV", "QO\015\002\015\032", "m|\034G", "\034", "qA\026\002\026F\000\021\002\012WR\014L\030\022V\031\000\014W\000\031\030YFH\035L\011ST\020L" };
		STRINGS = new String[masked.length];
		for (int i = 0; i < masked.length; i++)
			STRINGS[i] = unmask(masked[i]);
		// Registers the pointer factory with JXPath's reference implementation so that contexts
		// can navigate MessageElement trees; this runs once per class load, before any instance
		// builds a context.
		JXPathContextReferenceImpl.addNodePointerFactory(new MessageElementPointerFactory());
	}

	// Reverses the XOR masking applied to the embedded string table.
	private static String unmask(final String masked) {
		// The key cycles through five values by position, so position 7 uses the key for 7 % 5 =
		// 2, which is 120; applying the same XOR twice gives back the input.
		final char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
				case 0:
					key = 50;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 120;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 121;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	public EDIMessageXPathContextImpl(final LoadedDefinition def) {
		super(def);
	}

	@Override
    public void setMessageBytes(final byte[] content) throws XPathException {
        final MessageFactory mf = getDefinition().getEdiMessageFactory();

        // The String constructor without a charset decodes with the platform default, which is the
        // charset recorded below.
        final MessageElement rootElem = mf.parse(new String(content));
        // A null root throws and leaves the previous context, root tag and encoding in place.
        if (rootElem != null) {
            this.rootTag = rootElem.getName();
            context = XPathContextFactory.newContext(rootElem);
            encoding = Charset.defaultCharset().name();
        } else
            throw new XPathException(STRINGS[4]);
    }

	@Override
	public void setMessageBytes(final byte[] content, final String encoding) throws XPathException {
		// A null encoding falls back to the default-charset overload.
		if (encoding != null) {
			final MessageFactory msgFactory = getDefinition().getEdiMessageFactory();
			try {
				// State is only replaced after a successful parse; an unknown charset name
				// surfaces as an XPathException that carries the name.
				final MessageElement rootElem = msgFactory.parse(new String(content, encoding));
				if (rootElem != null) {
					this.rootTag = rootElem.getName();
					this.context = XPathContextFactory.newContext(rootElem);
					this.encoding = encoding;
				} else
					throw new XPathException(STRINGS[4]);
			} catch (final UnsupportedEncodingException e) {
				throw new XPathException(STRINGS[5] + encoding + STRINGS[1], e);
			}
		} else
			setMessageBytes(content);
	}

	@Override
    public MessageXPathContext.OutputMessage getOutputMessage() {
        // Requires an earlier successful setMessageBytes call, which sets the encoding.
        assert encoding != null;
        // Encodes from the element tree, so values written through insertValue appear in the
        // output.
        final String encodedString = getMessageElement().getEncodedValue();
        try {
            return new OutputMessageImpl(encodedString.getBytes(encoding), encoding);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(STRINGS[2] + encoding + STRINGS[1], e);
        }
    }

	private MessageElement getMessageElement() {
		// The context bean is the root element passed to XPathContextFactory.newContext, and the
		// assertion guards the cast below.
		assert context.getContextBean() instanceof MessageElement : STRINGS[6];
		return (MessageElement) context.getContextBean();
	}

	@Override
	public Object getReadableRootElement() {
		return getMessageElement();
	}

	@Override
	public Object getWritableRootElement() {
		// Returns the same object as the readable root, so writes through it change what later
		// reads return.
		return getMessageElement();
	}

	@Override
	public List<Object> validate() {
		// Copies the errors into a list presized to the count and returns it as unmodifiable; a
		// valid message gives an empty list.
		final ValidationErrorCollection vec = getMessageElement().validate();
		final List<Object> errors = new ArrayList<Object>(vec.count());
		for (int i = 0; i < vec.count(); i++)
			errors.add(vec.item(i));

		return Collections.unmodifiableList(errors);
	}

	@Override
	protected AbstractFactory getFactory() {
		// A new factory for each call; JXPath uses it to create the nodes that a write needs but
		// that don't exist yet.
		return new MessageElementFactory();
	}

	@Override
	public List<String> extractValue(final String xpath) throws XPathException {
		final String jXPath = toXPath(xpath);
		List<String> values = extractXPaths(jXPath);
		// When nothing matches, a path whose first brackets hold only digits or '*', such as
		// "SEG[*]" or "SEG[2]", yields a single null value instead of an error.
		if (values == null)
			if (isRepeatableElementPath(xpath)) {
				values = new ArrayList<String>();
				values.add(null);
				return values;
			} else
				throw new XPathException(STRINGS[13] + jXPath + STRINGS[12]);
		// The matched path list is only a presence check; values are read again from the
		// translated path.
		return extractXPathValue(jXPath);
	}

	/**
	 * Only the first bracket pair is checked, and an empty "[]" also passes because the loop body
	 * never runs; "A[1x]" returns false.
	 */
	private boolean isRepeatableElementPath(final String xpath) {
		int startIndex = xpath.indexOf('[');
		if (startIndex == -1)
			return false;
		final int endIndex = xpath.indexOf(']', startIndex);
		if (endIndex == -1)
			return false;
		// only wildcards and digits may appear between the brackets
		for (int i = startIndex + 1; i < endIndex; i++) {
			final char c = xpath.charAt(i);
			if (c != '*' && !Character.isDigit(c))
				return false;
		}
		return true;
	}

	@Override
	public Map<String, String> extractMap(final String xPath) throws XPathException {
		final Map<String, String> returnMap = new HashMap<String, String>();
		final String jXPath = toXPath(xPath);
		final List<String> xPaths = extractXPaths(jXPath);
		// When nothing matches, a one-character index such as "[*]" or "[3]" (the ']' sits two
		// places after '[') maps the translated path to null; "SEG[12]" fails that test and passes
		// only if the translated path contains '*'.
		if (xPaths == null) {
			final int startIndex = xPath.indexOf('[');
			if (startIndex > -1)
				if (xPath.length() > startIndex + 2)
					if (xPath.charAt(startIndex + 2) == ']') {
						returnMap.put(jXPath, null);
						return returnMap;
					}
			final int starIndex = jXPath.indexOf('*');
			if (starIndex <= -1)
				throw new XPathException(STRINGS[13] + jXPath + STRINGS[12]);
			returnMap.put(jXPath, null);
			return returnMap;
		}
		List<String> values = extractXPathValue(jXPath);
		// The paths matched but no values came back; the matched paths are logged at debug level
		// before throwing.
		if (values == null) {
			if (LOG.isDebugEnabled()) {
				final StringBuilder xPathList = new StringBuilder();
				xPathList.append('[');
				for (int i = 0; i < xPaths.size() - 1; i++)
					xPathList.append(xPaths.get(i)).append(',').append(' ');
				xPathList.append(xPaths.get(xPaths.size() - 1)).append(']');
				LOG.debug(STRINGS[15] + jXPath + STRINGS[14] + xPathList);
			}
			throw new XPathException(STRINGS[16] + jXPath + STRINGS[12]);
		}
		// Pairs each concrete path with the value at the same position.
		for (int i = 0; i < xPaths.size(); i++)
			returnMap.put(xPaths.get(i), values.get(i));

		return returnMap;
	}

	@Override
	public void insertValue(final String xPath, final String value) throws XPathException {
		try {
			// Translates the definition path first; JXPath failures are rethrown with the caller's
			// untranslated path.
			final String jXPath = toXPath(xPath);
			insertXPathValues(jXPath, value);
		} catch (final JXPathException e) {
			throw new XPathException(STRINGS[21] + xPath, e);
		}
	}

	@Override
    public void insertXPathValue(final String xPath, final String value) throws XPathException {
        // Takes an already-translated JXPath path, so no toXPath step happens here.
        insertXPathValues(xPath, value);
    }

    @Override
    public List<String> extractXPaths(final String xPath) {
        // Null means both a null iterator and no matches, so callers never see an empty list; each
        // pointer string is re-escaped so that digit-led steps get the same '_' prefix that
        // toXPath adds.
        final Iterator<?> pointers = context.iteratePointers(xPath);
        if (pointers == null)
            return null;
        if (pointers.hasNext()) {
            final List<String> paths = new ArrayList<String>();
            while (pointers.hasNext()) {
                final String pointer = pointers.next().toString();
                paths.add(escapeIntegerForXPath(pointer));
            }

            return paths;
        } else
            return null;
    }

	@Override
	public String getActualParamPointer(final String xPath, final String param) {
		return escapeIntegerForXPath(getActualXPath(xPath, param));
	}

	@Override
	public void insertActualParam(final String xPath, final String param, final String value) throws XPathException {
		try {
			final String actualParamXPath = getActualXPath(xPath, param);
			final List<String> paths = extractXPaths(actualParamXPath);
			// With no existing node, the value is written at the resolved path itself so the
			// factory can create it; otherwise every matching node receives the value.
			if (paths == null) {
				insertXPathValue(actualParamXPath, value);
				return;
			}
			for (final String path : paths) {
				insertXPathValue(path, value);
			}
		} catch (final JXPathException e) {
			throw new XPathException(STRINGS[8] + param + STRINGS[1], e);
		}
	}

	@Override
	protected String firstChildPath(String xPath) {
		final StringBuilder finalXPath = new StringBuilder();
		String containerPath = "";
		int lastSlash = -1;
		final char xPathArray[] = xPath.trim().toCharArray();
		for (int i = 0; i < xPathArray.length; i++) {
			if (xPathArray[i] == '*')
				finalXPath.append(containerPath + STRINGS[7]);
			else if (xPathArray[i] == '/') {
				containerPath = xPath.trim().substring(lastSlash + 1, i);
				lastSlash = i;
				finalXPath.append(xPathArray[i]);
			} else {
				finalXPath.append(xPathArray[i]);
			}
		}

		return finalXPath.toString();
	}

	@Override
	public String toElementXPath(final String xPath) throws XPathException {
		return toXPath(xPath);
	}

	@Override
	public String toXPath(final String definitionXPath) throws XPathException {
		// Null or empty input is returned unchanged.
		if (definitionXPath == null || definitionXPath.length() == 0)
			return definitionXPath;
		final String xPath = definitionXPath.trim();
		final StringBuilder finalPath = new StringBuilder();
		final StringBuilder currentPath = new StringBuilder();
		boolean isFirst = true;
		// Steps are split on the delimiter characters held in a table entry, and currentPath joins
		// the steps so far with '.' for lookup in iteratingElements.
		final StringTokenizer tokenizer = new StringTokenizer(xPath, STRINGS[20]);
		final String pathElems[] = new String[tokenizer.countTokens()];
		for (int counter = 0; counter < pathElems.length; counter++)
			pathElems[counter] = tokenizer.nextToken();

		for (int i = 0; i < pathElems.length; i++) {
			if (isFirst)
				isFirst = false;
			else
				currentPath.append(".");
			final String pathElem = pathElems[i];
			int openBracketIndex = pathElem.indexOf('[');
			if (openBracketIndex == -1) {
				currentPath.append(pathElem);
				if (iteratingElement(currentPath.toString()))
					if (i == pathElems.length - 1 || !pathElems[i + 1].matches(pathElems[i] + STRINGS[19])) {
						finalPath.append("/" + escapeInteger(pathElem) + STRINGS[10]);
						continue;
					}
				finalPath.append("/" + escapeInteger(pathElem));
				continue;
			}
			currentPath.append(pathElem);
			String repeatablePath = parseElement(pathElem, xPath);
			// parseElement can return "base/indexed"; each half is escaped on its own, so "1A[3]"
			// becomes "1A/1A_3" and then "_1A/_1A_3"; only the first slash is split.
			final int slashIndex = repeatablePath.indexOf('/');
			if (slashIndex > -1) {
				repeatablePath = escapeInteger(repeatablePath.substring(0, slashIndex)) + "/" + escapeInteger(repeatablePath.substring(slashIndex + 1, repeatablePath.length()));
			}
			finalPath.append("/" + repeatablePath);
		}

		return finalPath.toString();
	}

	private String escapeIntegerForXPath(final String path) {
		if (path == null || path.length() == 0)
			return path;
		// The tokenizer drops empty steps, so "//a" becomes "/a", and the result always starts
		// with '/'.
		final StringTokenizer tokenizer = new StringTokenizer(path, "/");
		final StringBuilder finalPath = new StringBuilder();
		while (tokenizer.hasMoreTokens())
			finalPath.append("/" + escapeInteger(tokenizer.nextToken()));

		return finalPath.toString();
	}

	private String escapeColon(final String path) {
		if (path == null || path.length() == 0)
			return path;
		// Each ':' is replaced by a table entry; the tokenizer skips empty pieces, so repeated or
		// leading colons collapse.
		final StringTokenizer tokenizer = new StringTokenizer(path, ":");
		final StringBuilder finalPath = new StringBuilder();
		boolean isFirst = true;
		while (tokenizer.hasMoreTokens()) {
			final String newPiece = tokenizer.nextToken();
			if (isFirst)
				finalPath.append(newPiece);
			else
				finalPath.append(STRINGS[3] + newPiece);
			isFirst = false;
		}

		return finalPath.toString();
	}

	private String escapeInteger(final String pathPiece) {
		// A step starting with a digit gets a '_' prefix, for example "12" becomes "_12", because
		// XPath names can't start with a digit.
		if (pathPiece.length() > 0 && pathPiece.charAt(0) >= '0' && pathPiece.charAt(0) <= '9')
			return "_" + escapeColon(pathPiece);
		return escapeColon(pathPiece);
	}

	private boolean iteratingElement(final String path) {
		// Lookup uses the dot-joined step path that toXPath builds.
		return iteratingElements.contains(path);
	}

	private String parseElement(final String pathPiece, final String xPath) throws XPathException {
		final StringBuilder parsed = new StringBuilder();
		final char pathPieceArray[] = pathPiece.toCharArray();
		boolean inside = false;
		final StringBuilder numberInside = new StringBuilder();
		int indexStart = -1;
		// Text outside brackets is copied, an empty "[]" appends a table fragment, and "SEG[2]"
		// yields "SEG/SEG_2"; a non-integer such as "[*]" or a ']' with no '[' before it throws.
		for (int i = 0; i < pathPieceArray.length; i++) {
			if (pathPieceArray[i] == '[') {
				inside = true;
				indexStart = i;
				continue;
			}
			if (pathPieceArray[i] == ']') {
				if (!inside)
					throw new XPathException(STRINGS[11] + xPath + STRINGS[9]);
				if (numberInside.toString().equalsIgnoreCase(""))
					parsed.append(STRINGS[10]);
				else
					try {
						final int newIndex = Integer.parseInt(numberInside.toString());
						parsed.append('/');
						parsed.append(pathPiece.substring(0, indexStart) + "_" + newIndex);
					} catch (final NumberFormatException e) {
						throw new XPathException(STRINGS[11] + xPath + STRINGS[9], e);
					}
				inside = false;
				numberInside.setLength(0);
				continue;
			}
			if (inside)
				numberInside.append(pathPieceArray[i]);
			else
				parsed.append(pathPieceArray[i]);
		}

		return parsed.toString();
	}

	@Override
	public int getCount(final String xPath) throws XPathException {
		// A null or empty path counts as zero.
		if (xPath == null)
			return 0;
		final int length = xPath.length();
		if (length == 0)
			return 0;
		try {
			// Paths already ending in the table suffix skip the leaf check; otherwise checkXPath
			// picks the path to count, and a null result falls through to counting the plain
			// translated path.
			if (!xPath.endsWith(STRINGS[0])) {
				final String testXPath = checkXPath(xPath);
				final Object value = context.getValue(STRINGS[18] + testXPath + ")");
				if (value != null)
					return ((Double) value).intValue();
			}
			final Object value = context.getValue(STRINGS[18] + toElementXPath(xPath) + ")");
			if (value == null)
				return 0;
			else
				return ((Double) value).intValue();
		} catch (final Exception e) {
			throw new XPathException(STRINGS[17], e);
		}
	}

	private String checkXPath(final String xPath) throws XPathException {
		final String jXPath = toElementXPath(xPath);
		try {
			// The plain translated path is kept only when its first match is a leaf; no match, a
			// non-leaf, or any exception makes it use the path with the suffix added.
			final Iterator<?> pointers = context.iteratePointers(jXPath);
			if (pointers != null && pointers.hasNext())
				if (((MessageElementPointer) pointers.next()).isLeaf())
					return jXPath;
		} catch (final Exception e) {
			// not resolvable as a leaf, fall back to the extended path below
		}
		return toElementXPath(xPath + STRINGS[0]);
	}

	@Override
	public String getMessageName() {
		// Null until a parse succeeds.
		return rootTag;
	}

	@Override
	protected boolean processLevel(final StringBuilder parsed, final String prevName, final String levelName) {
		// A "*" level is replaced by the previous level's name and reports false; any other level
		// is appended as given and reports true.
		if (levelName.equalsIgnoreCase("*")) {
			parsed.append(prevName);
			return false;
		} else {
			parsed.append(levelName);
			return true;
		}
	}

	@Override
	protected String replaceCharsInXPath(final String xPath) {
		// Characters are left unchanged for these paths.
		return xPath;
	}

	static class MessageElementFactory extends AbstractFactory {
		@Override
		public boolean createObject(final JXPathContext context, final Pointer pointer, final Object parent, final String name, final int index) {
			if (parent instanceof MessageElement) {
				final MessageElement mElem = (MessageElement) parent;
				if (mElem.getNodeType() == 2) {
					mElem.appendElement();
					return true;
				}
				if (mElem.getNodeType() == 3) {
					String realName = name;
					if (realName.startsWith("_"))
						realName = realName.substring(1);
					final int underscoreIndex = realName.lastIndexOf('_');
					if (underscoreIndex != -1 && realName.substring(underscoreIndex).matches(STRINGS[19])) {
						mElem.appendElement(realName.substring(0, underscoreIndex));
						return true;
					} else {
						return false;
					}
				} else {
					return mElem.getNodeType() == 1;
				}
			} else {
				return false;
			}
		}
	}
}

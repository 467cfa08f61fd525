/*
 * Supplies the JXPath-based reading, writing, removal and path rewriting shared by message
 * contexts, while subclasses provide the definition-specific parts: character replacement, the
 * node factory, the first child path and per-level resolution. A subclass must set the protected
 * context before any query or update is called, and clear() sets it back to null. The value and
 * path queries return null instead of an empty list when nothing matches, and getField joins
 * several matches into one string. getActualXPath and getActualElementPath merge a concrete xpath
 * with an element path level by level, then strip one fixed trailing dot suffix.
 */
package com.ixtero.rhapsody.messageparsing.xpath.spi;

import com.ixtero.rhapsody.messageparsing.definition.LoadedDefinition;
import com.ixtero.rhapsody.messageparsing.xpath.MessageXPathContext;
import com.ixtero.rhapsody.messageparsing.xpath.XPathException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.ri.model.NodePointer;

/**
 * Abstract XPath context for message navigation.
 */
public abstract class AbstractMessageXPathContext implements MessageXPathContext {

    /**
     * JXPath context over the current message; null until a subclass assigns it and after clear(),
     * and every query method dereferences it without a null check.
     */
    protected JXPathContext context;

    private final LoadedDefinition defn;

    /**
     * Never null, because the setter swaps null for the shared immutable empty set; a non-null set
     * is kept by reference, so later changes the caller makes to it show through here.
     */
    protected Set<String> iteratingElements = Collections.emptySet();

    /**
     * Constructor.
     * 
     * @param defn
     *            definition
     */
    protected AbstractMessageXPathContext(LoadedDefinition defn) {
        this.defn = defn;
    }

    /**
     * Get definition.
     * 
     * @return definition
     */
    protected LoadedDefinition getDefinition() {
        return defn;
    }

    /**
     * Clear context.
     */
    protected void clear() {
        context = null;
    }

    @Override
    public void setIteratingElements(Set<String> iteratingElements) {
        if (iteratingElements == null) {
            this.iteratingElements = Collections.emptySet();
        } else {
            this.iteratingElements = iteratingElements;
        }
    }

    /**
     * Reduces the values from extractValue to one string: null when the list is null or empty, the
     * single value when there is one, and otherwise a comma-joined string, e.g. [a, b, c] gives
     * "a,b,c"; a null element is appended as the text "null".
     */
    @Override
    public String getField(String xPath) throws XPathException {
        List<String> values = extractValue(xPath);
        int size;
        // Thanks to short-circuit evaluation, size is assigned only when values is non-null.
        if (values == null || (size = values.size()) == 0) {
            return null;
        } else if (size == 1) {
            return values.get(0);
        }
        StringBuilder buf = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (first) {
                first = false;
            } else {
                buf.append(',');
            }
            buf.append(value);
        }
        return buf.toString();
    }

    /**
     * Collects the toString form of each value matched by xPath and keeps null values as null
     * entries; it returns null rather than an empty list when nothing matches, so callers must
     * check for null.
     */
    protected List<String> extractXPathValue(String xPath) {
        Iterator<?> iterator = context.iterate(xPath);
        List<String> list = new ArrayList<String>();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            String objStr;
            if (obj == null) {
                objStr = null;
            } else {
                objStr = obj.toString();
            }
            list.add(objStr);
        }
        if (list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * Replace characters in xpath.
     * 
     * @param xPath
     *            xpath
     * @return replaced xpath
     */
    protected abstract String replaceCharsInXPath(String xPath);

    /**
     * The path is passed through replaceCharsInXPath before matching, and the result is the string
     * form of each matching pointer, or null when there is none.
     */
    @Override
    public List<String> extractXPaths(String xPath) {
        xPath = replaceCharsInXPath(xPath);
        Iterator<?> iter = context.iteratePointers(xPath);

        if (null == iter || !iter.hasNext()) {
            return null;
        }

        List<String> list = new ArrayList<String>();
        while (iter.hasNext()) {
            Object ptr = iter.next();
            list.add("" + ptr.toString());
        }
        return list;
    }

    /**
     * Get jxpath context factory.
     * 
     * @return factory
     */
    protected abstract AbstractFactory getFactory();

    /**
     * When xPath already matches nodes, every match gets the value; otherwise the path from
     * firstChildPath is created first, then the full path is created and set. The factory is
     * installed before either create call, because JXPath uses it to build missing nodes.
     */
    protected void insertXPathValues(String xPath, String value)
            throws XPathException {
        try {
            Iterator<?> iter = context.iteratePointers(xPath);
            context.setFactory(getFactory());
            boolean doIterate = false;
            // A null iterator is treated the same as no match, which leads to the create branch.
            if (null == iter) {
                doIterate = false;
            } else {
                doIterate = iter.hasNext();
            }

            if (!doIterate) { // no collection matches, so insert at last
                String parentPath = firstChildPath(xPath);

                context.createPath(parentPath);
                context.createPathAndSetValue(xPath, value);
            } else {

                // add the value
                while (iter.hasNext()) {
                    NodePointer ptr = (NodePointer) iter.next();
                    ptr.setValue(value);
                }
            }
        } catch (Exception e) {
            // Every exception, including those from the factory or setValue, is rethrown as an
            // XPathException whose message is a fixed prefix followed by the path.
            throw new XPathException(strings[1] + xPath, e);
        }
    }

    /**
     * Remove element xpath.
     * 
     * @param xPath
     *            xpath to element to be removed
     */
    protected void removeXPath(String xPath) {
        // The pointers are turned into path strings before anything is removed, and adding each at
        // index 0 reverses them, so matches a[1], a[2], a[3] are removed as a[3], a[2], a[1]. A
        // null iterator removes nothing.
        Iterator<?> iter = context.iteratePointers(xPath);
        if (null == iter) {
            return;
        }
        // remove the last match first, so the indexed paths of the others stay valid
        List<String> ptrStrs = new ArrayList<String>();
        while (iter.hasNext()) {
            String ptrStr = "" + iter.next();
            ptrStrs.add(0, ptrStr);
        }
        for (String ptrStr : ptrStrs) {
            context.removePath(ptrStr);
        }
    }

    /**
     * Only index 0, '/', is used, as the level separator in getActualXPath.
     */
    private static final char[] levelChar = { '/', '.' };

    /**
     * Gives the path that insertXPathValues creates before creating the full path.
     */
    protected abstract String firstChildPath(String xPath);

    /**
     * Process element level.
     * 
     * @param actualPath
     *            path built so far
     * @param xPathToken
     *            xpath token
     * @param elementToken
     *            element token
     * @return true if processed
     */
    protected abstract boolean processLevel(StringBuilder actualPath,
            String xPathToken, String elementToken);

    /**
     * Splits both paths on '/' and walks them while xpath has tokens. Case-insensitively equal
     * tokens are copied from xpath, and the first differing level goes to processLevel, which
     * appends to actualPath and stops the walk by returning true. Leftover element tokens are then
     * appended. For example, xpath "A/B" with elementPath "a/b/C" gives "A/B/C". elementPath needs
     * at least as many levels as the walk uses, or nextToken throws NoSuchElementException.
     */
    protected String getActualXPath(String xpath, String elementPath) {
        if( xpath == null ) {
            xpath = "";
        }
        StringTokenizer xpathTokenizer = new StringTokenizer(xpath, "/");
        StringTokenizer elementTokenizer = new StringTokenizer(elementPath,
                "/");
        StringBuilder actualPath = new StringBuilder();

        boolean levelProcessed = false;
        boolean tagFound = false;

        while (xpathTokenizer.hasMoreTokens() && !tagFound) {
            if (levelProcessed) {
                actualPath.append(levelChar[0]);
            }
            levelProcessed = true;

            String xPathToken = xpathTokenizer.nextToken();
            String elementToken = elementTokenizer.nextToken();

            boolean processedOk = xPathToken.equalsIgnoreCase(elementToken);
            if (processedOk) {
                actualPath.append(xPathToken);
            } else {
                tagFound = processLevel(actualPath, xPathToken, elementToken);
            }
        }

        // A separator goes before the leftover element tokens only when something was already
        // built, so an empty xpath gives the element path without a leading '/'.
        boolean isSection = (actualPath.toString().length() != 0);

        while (elementTokenizer.hasMoreTokens()) {
            if (isSection) {
                actualPath.append(levelChar[0]);
            }
            actualPath.append(elementTokenizer.nextToken());
            isSection = true;
        }

        String actual = actualPath.toString();

        int lastDot = actual.lastIndexOf('.');
        // Returns unchanged when there is no dot or the dot is the last character; for "a.b",
        // lastDot is 1 and the length is 3, so it goes on to check the suffix.
        if ((lastDot == -1) || !((actual.length() >= (lastDot + 2)))) {
            return actual;
        }

        String isEnd = actual.substring(lastDot + 1, actual.length());
        // Drops the dot and the suffix when the suffix matches the fixed constant, ignoring case.
        if (isEnd.equalsIgnoreCase(strings[0])) {
            return actual.substring(0, lastDot);
        }

        return actual;
    }

    /**
     * Resolves each level itself. A matching token, or an element token "*", keeps the xpath
     * token; otherwise, if the xpath token has '[', the name before it is compared. A match keeps
     * the indexed xpath token, and any other mismatch takes the element token and stops. For
     * example, "Msg/Item[2]/Name" with "Msg/Item/Code" gives "Msg", then "Msg/Item[2]", then
     * "Msg/Item[2]/Code".
     */
    @Override
    public String getActualElementPath(String xpath, String elementPath) {
        if( xpath == null ) {
            xpath = "";
        }

        StringTokenizer xpathTokenizer = new StringTokenizer(xpath, "/");
        StringTokenizer elementTokenizer = new StringTokenizer(elementPath,
                "/");
        StringBuilder actualPath = new StringBuilder();

        boolean isItems = false;
        boolean isInSection = false;
        while (xpathTokenizer.hasMoreTokens() && !isItems) {
            String xPathToken = xpathTokenizer.nextToken();
            String elementToken = elementTokenizer.nextToken();

            boolean isInBranch = xPathToken.equalsIgnoreCase(elementToken);
            if (isInBranch) {
                if (isInSection) {
                    actualPath.append('/');
                }
                actualPath.append(xPathToken);
                isInSection = true;
                continue;
            } else if (elementToken.equals("*")) {
                if (isInSection) {
                    actualPath.append('/');
                }
                actualPath.append(xPathToken);
                continue;
            }

            // Without '[' there is no index to keep, so a mismatch here ends the walk with the
            // element's own name.
            int arrIndex = xPathToken.indexOf('[');
            if (arrIndex == -1) {
                if (isInSection) {
                    actualPath.append('/');
                }

                actualPath.append(elementToken);
                isInSection = true;
                isItems = true;
                continue;
            }

            isInBranch = xPathToken.substring(0, arrIndex).equalsIgnoreCase(
                    elementToken);

            if (isInBranch) {
                if (isInSection) {
                    actualPath.append('/');
                }
                actualPath.append(xPathToken);
                isInSection = true;
            } else {
                if (isInSection) {
                    actualPath.append('/');
                }
                actualPath.append(elementToken);
                isInSection = true;
                isItems = true;
            }
        }

        // Leftover element levels are appended as in getActualXPath, and the same dot suffix is
        // then stripped.
        boolean isSection = (actualPath.toString().length() != 0);

        while (elementTokenizer.hasMoreTokens()) {
            if (isSection) {
                actualPath.append('/');
            }
            actualPath.append(elementTokenizer.nextToken());
            isSection = true;
        }

        String actual = actualPath.toString();

        int lastDot = actual.lastIndexOf('.');
        if ((lastDot == -1) || !((actual.length() >= (lastDot + 2)))) {
            return actual;
        }

        String isEnd = actual.substring(lastDot + 1, actual.length());
        if (isEnd.equalsIgnoreCase(strings[0])) {
            return actual.substring(0, lastDot);
        }

        return actual;
    }

    /**
     * Converts the path with toXPath and returns the raw node behind each matching pointer; unlike
     * the value queries, no match gives an empty list, not null.
     */
    @Override
    public List<Object> extractReadonlyElements(String xpath)
            throws XPathException {
        List<Object> list = new ArrayList<Object>();

        xpath = toXPath(xpath);

        Iterator<?> iter = context.iteratePointers(xpath);
        while (iter.hasNext()) {
            Object element = ((NodePointer) iter.next()).getNode();
            list.add(element);
        }
        return list;
    }

    /**
     * Returns exactly what the read-only variant returns; no separate copy is made here.
     */
    @Override
    public List<Object> extractWritableElements(String xpath)
            throws XPathException {
        return extractReadonlyElements(xpath);
    }

    /**
     * ByteBuffer.wrap shares the given array rather than copying it, so changes to the array show
     * in the buffer, and getMessageBytes returns that same buffer, including its position, on
     * every call.
     */
    protected static final class OutputMessageImpl implements
            MessageXPathContext.OutputMessage {

        private final ByteBuffer buffer;

        private final String encoding;

        protected OutputMessageImpl(byte[] bytes, String encoding) {
            this.buffer = ByteBuffer.wrap(bytes);
            this.encoding = encoding;
        }

        @Override
        public String getEncoding() {
            return encoding;
        }

        @Override
        public ByteBuffer getMessageBytes() {
            return buffer;
        }

    }

    /**
     * Both constants are built once when the class loads. Index 0 is the suffix stripped by the
     * path methods, and index 1 is the message prefix used in insertXPathValues.
     */
    private static final String[] strings = { decode("ci\011s*"), decode("\003|\002e14=\005e-%o\030+?`k\015g+%=\015\177~4u\011+.!i\004+") };

    /**
     * Decodes an encoded string constant by XOR-ing each character with a
     * repeating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // Character i is XORed with key[i % 5], so i = 7 uses key[2], 108. Applying the same XOR
        // twice restores the input, and the interned result makes equal constants share one
        // instance.
        int[] key = { 64, 29, 108, 11, 94 };
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }
}

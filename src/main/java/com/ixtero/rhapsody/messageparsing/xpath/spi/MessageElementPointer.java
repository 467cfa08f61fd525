/*
 * Adapts a MessageElement tree to Apache Commons JXPath as a NodePointer, so XPath expressions can
 * be read and written against message elements. getName and getLocalName build step names from the
 * element name, or its parent's name, plus an underscore and the element index, and testNode
 * matches name tests against those same forms, so a path from asPath can be resolved again. Alias
 * state is shared between pointers: checkAlias records a matched alias on a pointer, and wildcard
 * tests and getName read it back. Child traversal goes through MessageElementIterator, and
 * creation goes through the context's AbstractFactory, after which the new child is found again by
 * iterating.
 */
package com.ixtero.rhapsody.messageparsing.xpath.spi;

import com.orion.symphonia3.IllegalOperationException;
import com.orion.symphonia3.MessageElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.jxpath.ri.Compiler;
import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.compiler.NodeNameTest;
import org.apache.commons.jxpath.ri.compiler.NodeTest;
import org.apache.commons.jxpath.ri.compiler.NodeTypeTest;
import org.apache.commons.jxpath.ri.model.NodeIterator;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.util.TypeUtils;
import org.w3c.dom.Node;

@SuppressWarnings({ "javadoc", "nls" })
public class MessageElementPointer extends NodePointer
{
    private static final long serialVersionUID = 2931279422543361657L;

    // The wrapped element; every read, write and name lookup goes to it.
    private final MessageElement element;

    // When set, getName returns it unchanged, with no index suffix, and child pointers use it as
    // the base of their own names.
    private String alias;
    // Set by checkAlias when a child matched a name only through the alias rules; a wildcard test
    // whose pointer has this pointer as parent then only matches children with this name, ignoring
    // case.
    private String childAlias;

    // Counter handed out by getMessageIndex to child pointers, so the first child asking gets 0,
    // the next 1, and so on.
    private int messageRelativeIndex = 0;
    // Sequence number this pointer got from its parent's counter, cached on first use; -1 means
    // not yet assigned.
    private int messageIndex = -1;

    /** Encoded texts, decoded once when the class is loaded. */
    private static final String[] STRINGS;

    static
    {
        // Each entry is turned into a usable text by decode before any method runs.
        final String[] encoded = { "\031~", "\010N_}t%U\020ilfH\014;f#U_ozfB\015~t2D_o}#\001\017za.\001", "\022I\032;s'B\013tg?\001\034t`*E_uz2\001\034ip'U\032;a.D_kt2I_", "\022I\032;v4D\036op\"\001\034s|*E_xz3M\033;{)U_ypfG\020n{\"\017", "\022I\032;s'B\013tg?\001\034t`*E_uz2\001\034ip'U\032;a.D_x}/M\033;" };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Reverses the encoding by XOR-ing each character with a mask picked by its position modulo 5;
    // for example the character at position 7 uses mask 127. The result is interned, so equal
    // texts share one instance.
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 33;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 27;
                    break;
                default:
                    mask = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // Returns the current counter value and then advances it, so each call gives a new number and
    // numbering depends on the order in which child pointers call getName.
    private int getMessageIndex()
    {
        int index = messageRelativeIndex;
        messageRelativeIndex++;
        return index;
    }

    // Root pointer with no parent; the locale is kept for JXPath.
    public MessageElementPointer(final MessageElement element, final Locale locale)
    {
        super(null, locale);
        this.element = element;
        this.alias = null;
        this.childAlias = null;
    }

    // Child pointer without an alias, as made by the pointer factory.
    public MessageElementPointer(
        final NodePointer parent,
        final MessageElement element)
    {
        super(parent);
        this.element = element;
        this.alias = null;
        this.childAlias = null;
    }

    // Child pointer whose reported name is the given alias.
    public MessageElementPointer(
        final NodePointer parent,
        final MessageElement element,
        final String alias)
    {
        super(parent);
        this.element = element;
        this.alias = alias;
        this.childAlias = null;
    }

    // Delegates to the static test with this pointer as the parent argument, so alias state
    // recorded by checkAlias lands on this pointer.
    @Override
    public boolean testNode(final NodeTest test)
    {
        return testNode(this, element, test);
    }

    // Splits on every occurrence of token and always adds the remainder, so "a,b," with "," gives
    // ["a", "b", ""]; empty input gives an empty list.
    private static List<String> tokenizeToList(
        final String in,
        final String token,
        final boolean trim)
    {
        int index = in.indexOf(token);
        if (in.length() == 0)
        {
            return Collections.emptyList();
        }
        List<String> tokenized = new ArrayList<String>(20);
        String input = in;
        while (index != -1)
        {
            String element = input.substring(0, index);
            if (trim)
            {
                element = element.trim();
            }
            tokenized.add(element);
            input = input.substring(index + token.length());
            index = input.indexOf(token);
        }
        if (trim)
        {
            input = input.trim();
        }
        tokenized.add(input);
        return tokenized;
    }

    // Puts ":" in place of each occurrence of the marker text, so input with two markers between
    // a, b and c becomes "a:b:c"; null, empty or marker-free input comes back unchanged.
    private static String unescapeColon(final String in)
    {
        if (in == null || in.length() <= 0)
        {
            return in;
        }
        if (in.indexOf(STRINGS[0]) == -1)
        {
            return in;
        }
        StringBuilder out = new StringBuilder();
        boolean first = true;
        for (String s : tokenizeToList(in, STRINGS[0], false))
        {
            if (first)
            {
                out.append(s);
                first = false;
            }
            else
            {
                out.append(":" + s);
            }
        }
        return out.toString();
    }

    // Decides whether node satisfies a JXPath step test, using parent for alias lookups and alias
    // recording.
    static boolean testNode(
        final NodePointer parent,
        final MessageElement node,
        final NodeTest test)
    {
        // A missing test matches any node.
        if (test == null)
        {
            return true;
        }
        if (test instanceof NodeNameTest)
        {
            final NodeNameTest nodeNameTest = (NodeNameTest) test;
            final QName name = nodeNameTest.getNodeName();
            String expectedName = unescapeColon(name.getName());
            boolean result;
            // One leading underscore is dropped, so "_Seg_2" is compared as "Seg_2".
            if (expectedName.startsWith("_"))
            {
                expectedName = expectedName.substring(1);
            }
            if (expectedName.equals("*"))
            {
                // A wildcard matches anything unless the parent's own parent is a
                // MessageElementPointer holding a child alias; then the node's name must equal
                // that alias, ignoring case.
                final NodePointer parentPointer = parent.getParent();
                if (parentPointer == null)
                {
                    return true;
                }
                if (parentPointer instanceof MessageElementPointer)
                {
                    final MessageElementPointer parentMEP =
                        (MessageElementPointer) parentPointer;
                    final String childAlias = parentMEP.getChildAlias();
                    if (childAlias == null)
                    {
                        return true;
                    }
                    final String childLocalName = node.getName();
                    result = childLocalName.equalsIgnoreCase(childAlias);
                    if (!result)
                    {
                        return false;
                    }
                }
                return true;
            }
            else
            {
                // Compares against the indexed form from getLocalName, the same form getName
                // produces, so a name such as "Seg_2" matches the element named Seg at index 2
                // under a type 2 parent.
                result =
                    expectedName.equalsIgnoreCase(getLocalName(node));
                if (result)
                {
                    return true;
                }
                // On a failed direct match, the alias rules are tried; checkAlias may record the
                // alias on the parent as a side effect.
                result = checkAlias(parent, node, expectedName);
                if (result)
                {
                    return result;
                }
                return false;
            }
        }
        else if (test instanceof NodeTypeTest)
        {
            // Maps JXPath node-type tests onto the element's node type compared with the DOM Node
            // constants; unknown test types fall through as no match.
            final int nodeType = node.getNodeType();
            final int testType = ((NodeTypeTest) test).getNodeType();
            boolean result = false;
            switch (testType)
            {
                case Compiler.NODE_TYPE_NODE:
                    result = nodeType == Node.ELEMENT_NODE;
                    break;
                case Compiler.NODE_TYPE_TEXT:
                    result =
                        nodeType == Node.CDATA_SECTION_NODE
                        || nodeType == Node.TEXT_NODE;
                    break;
                case Compiler.NODE_TYPE_COMMENT:
                    result = nodeType == Node.COMMENT_NODE;
                    break;
                case Compiler.NODE_TYPE_PI:
                    result = nodeType == Node.PROCESSING_INSTRUCTION_NODE;
                    break;
            }
            return result;
        }
        return false;
    }

    // Accepts expectedName as an alias for testNode and records it as the child alias of parent on
    // success; parent must be a MessageElementPointer or nothing matches.
    private static boolean checkAlias(
        final NodePointer parent,
        final MessageElement testNode,
        final String expectedName)
    {
        if (parent instanceof MessageElementPointer == false)
        {
            return false;
        }
        // A node of type 3 accepts any name as its alias.
        if (testNode.getNodeType() == 3)
        {
            ((MessageElementPointer) parent).setChildAlias(expectedName);
            return true;
        }
        else if (testNode.getNodeType() == 1)
        {
            // For a type 1 node, the alias rule applies only when it has a parent of type 3.
            final MessageElement parentNode = testNode.getParent();
            if (parentNode == null)
            {
                return false;
            }
            if (parentNode.getNodeType() == 3)
            {
                // The expected name must begin with the element's own name.
                if (expectedName.startsWith(testNode.getName()))
                {
                    // With an underscore after position 0, the text after the last underscore must
                    // be a number equal to the element index: "Seg_2" matches Seg at index 2,
                    // while "Seg_" or "Seg_x" fails to parse and does not match.
                    int baseIndex = expectedName.lastIndexOf('_');
                    if (baseIndex > 0
                        && expectedName.length() > baseIndex)
                    {
                        String index =
                            expectedName.substring(baseIndex + 1, expectedName
                                .length());
                        try
                        {
                            if (Integer.parseInt(index) == testNode.getElementIndex())
                            {
                                ((MessageElementPointer) parent)
                                    .setChildAlias(expectedName);
                                return true;
                            }
                        }
                        catch (NumberFormatException ex)
                        {
                            // suffix is not a number, so the alias does not match
                        }
                    }
                    else
                    {
                        ((MessageElementPointer) parent)
                            .setChildAlias(expectedName);
                        // With no underscore after position 0, the prefix match alone is enough.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    void setChildAlias(final String childAlias)
    {
        this.childAlias = childAlias;
    }

    String getChildAlias()
    {
        return childAlias;
    }

    public void setAlias(final String alias)
    {
        this.alias = alias;
    }

    public String getAlias()
    {
        return this.alias;
    }

    @Override
    public Object getBaseValue()
    {
        return element;
    }

    @Override
    public Object getImmediateNode()
    {
        return element;
    }

    @Override
    public boolean isActual()
    {
        return true;
    }

    @Override
    public boolean isCollection()
    {
        return false;
    }

    @Override
    public int getLength()
    {
        return 1;
    }

    // Only elements of node type 0 count as leaves.
    @Override
    public boolean isLeaf()
    {
        return element.getNodeType() == 0;
    }

    // Converts the value to a String through JXPath's TypeUtils first; a null value clears the
    // element.
    @Override
    public void setValue(final Object value)
    {
        String stringValue = null;
        if (value != null)
        {
            stringValue =
                (String) TypeUtils.convert(value, String.class);
        }
        // For a type 2 element, all type 0 children are removed and, if there is a value, one new
        // child is appended holding it as an encoded value.
        if (element.getNodeType() == 2)
        {
            final int count = element.getElementCount();
            // Removal runs from the last index down so removing a child never shifts a child not
            // yet visited.
            for (int i = count - 1; i >= 0; i--)
            {
                final MessageElement child = element.getElementAt(i);
                if (child.getNodeType() == 0)
                {
                    element.removeElementAt(i);
                }
            }
            if (stringValue != null)
            {
                final MessageElement newEncodedElement =
                    element.appendElement();
                newEncodedElement.setEncodedValue(stringValue);
            }
            return;
        }
        else
        {
            if (stringValue != null)
            {
                element.setValue(stringValue);
                return;
            }
        }
        // Reached only for a null value on an element not of type 2.
        element.setNull();
    }

    // Builds the step name used in paths; the forms here must stay in step with getLocalName and
    // checkAlias or generated paths will stop resolving.
    @Override
    public QName getName()
    {
        String name;
        if (alias != null)
        {
            return new QName(null, alias);
        }
        else
        {
            name = element.getName();
        }
        try
        {
            final MessageElement parent = element.getParent();
            // Under a type 2 parent the name is the element name plus its index, for example
            // "OBX_3".
            if (parent.getNodeType() == 2)
            {
                return new QName(null, name + "_"
                    + element.getElementIndex());
            }
            else if (parent.getNodeType() == 3)
            {
                // Under a type 3 parent without an aliased parent pointer, the parent element's
                // name is used with this element's index.
                if (this.parent == null
                    || ((MessageElementPointer) this.parent).getAlias() == null)
                {
                    return new QName(null, parent.getName()
                        + "_"
                        + element.getElementIndex());
                }
                else
                {
                    final
                    MessageElementPointer parentMEP = 
                    (MessageElementPointer) this.parent;
                    name = parentMEP.getAlias();
                    // Otherwise the name is the parent's alias plus a sequence number drawn once
                    // from the parent's counter and then reused on later calls.
                    if (messageIndex == -1)
                    {
                        messageIndex = parentMEP.getMessageIndex();
                    }
                    name += "_" + messageIndex;
                    return new QName(null, name);
                }
            }
        }
        catch (IllegalOperationException ioex)
        {
            // no usable parent; fall back to the plain element name
        }
        return new QName(null, name);
    }

    @Override
    public NodeIterator childIterator(
        final NodeTest test,
        final boolean reverse,
        final NodePointer startWith)
    {
        return new MessageElementIterator(this, test, reverse, startWith);
    }

    // Returns the context's factory, failing with a JXPathException that carries this pointer's
    // path when none is set.
    private AbstractFactory getAbstractFactory(final JXPathContext context)
    {
        final AbstractFactory factory = context.getFactory();
        if (factory == null)
        {
            throw new JXPathException(STRINGS[1] + asPath());
        }
        return factory;
    }

    // Asks the factory to create the element only when there is no node yet; the zero-based index
    // is passed plus one.
    @Override
    public NodePointer createPath(final JXPathContext context)
    {
        if (getNode() == null)
        {
            if (getAbstractFactory(context)
                .createObject(context, this, element, getName().getName(),
                    index + 1) == false)
            {
                throw new JXPathException(STRINGS[2]
                    + asPath());
            }
        }
        return this;
    }

    // Creates a child through the factory, then locates it again by name with a child iterator and
    // returns its pointer.
    @Override
    public NodePointer createChild(
        final JXPathContext context,
        final QName name,
        final int index)
    {
        int newIndex = index;
        // A request for the whole collection is treated as the first child.
        if (newIndex == WHOLE_COLLECTION)
        {
            newIndex = 0;
        }
        if (getAbstractFactory(context)
            .createObject(context, this, element, name.toString(),
                newIndex + 1) == false)
        {
            final StringBuilder buf = new StringBuilder();
            buf.append(asPath());
            buf.append("/");
            buf.append(name);
            throw new JXPathException(STRINGS[4] + buf);
        }
        final NodeIterator it =
            childIterator(new NodeNameTest(name), false, null);
        // NodeIterator positions are one-based, hence newIndex plus one; if the child cannot be
        // found after creation a JXPathException is thrown.
        if (it != null && it.setPosition(newIndex + 1))
        {
            return it.getNodePointer();
        }
        throw new JXPathException(STRINGS[3]);
    }

    // Creates the child as above and then writes the value through the child's setValue.
    @Override
    public NodePointer createChild(
        final JXPathContext context,
        final QName name,
        final int index,
        final Object value)
    {
        final NodePointer ptr = createChild(context, name, index);
        ptr.setValue(value);
        return ptr;
    }

    // Orders two child pointers by scanning this element's children from index 0: whichever
    // element is met first sorts first, so -1 means p1 comes before p2.
    @Override
    public int compareChildNodePointers(
        final NodePointer p1,
        final NodePointer p2)
    {
        final MessageElement e1 = (MessageElement) p1.getBaseValue();
        final MessageElement e2 = (MessageElement) p2.getBaseValue();
        // The same element, or an element with no children, compares as equal.
        if (e1 == e2)
        {
            return 0;
        }
        MessageElement stop;
        if (element.getElementCount() == 0)
        {
            return 0;
        }
        else
        {
            stop = element.getElementAt(0);
        }
        MessageElement n = stop;
        int numOfChildren = 1;
        // The scan stops when getElementAt returns null; if neither element was met, 0 is
        // returned.
        while (n != null)
        {
            if (n == e1)
            {
                return -1;
            }
            if (n == e2)
            {
                return 1;
            }
            n = element.getElementAt(numOfChildren++);
        }
        return 0;
    }

    // Gives the name form that testNode compares with, mirroring getName without aliases: element
    // name plus index under a type 2 parent, parent name plus index under a type 3 parent, else
    // the plain name.
    private static String getLocalName(final MessageElement e)
    {
        final String localName = e.getName();
        if (e.getParent() != null
            && e.getParent().getNodeType() == 2)
        {
            return localName + "_" + e.getElementIndex();
        }
        else if (e.getParent() == null)
        {
            return localName;
        }
        else if (e.getParent().getNodeType() == 3)
        {
            return e.getParent().getName() + "_"
                + e.getElementIndex();
        }
        return localName;
    }

    // Missing or null elements read as null, not as an empty value.
    @Override
    public Object getValue()
    {
        if (element.isNull() || !element.isPresent())
        {
            return null;
        }
        else
        {
            return element.getValue();
        }
    }

    // Joins the parent's path and this pointer's name with "/"; a root pointer yields an empty
    // path.
    @Override
    public String asPath()
    {
        final StringBuilder buffer = new StringBuilder();
        if (parent != null)
        {
            buffer.append(parent.asPath());
        }
        if (parent == null)
        {
            return buffer.toString();
        }
        // If the parent pointer has no node, only the parent's path is returned.
        if (parent.getNode() != null)
        {
            buffer.append('/');
            buffer.append(getName());
        }
        return buffer.toString();
    }
}

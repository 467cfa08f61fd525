/*
 * Adapts a tree of message elements to the JXPath NodeIterator contract, so that a child-axis step
 * can walk the children of one parent element. The iterator keeps a 1-based position and the
 * current matching child. next and previous move sibling by sibling using each child's element
 * index, skip children that fail the node test, and swap direction when reverse is set.
 * setPosition works only through repeated next or previous calls, and getNodePointer wraps the
 * current child together with the alias recorded at its last match.
 */
package com.ixtero.rhapsody.messageparsing.xpath.spi;

import com.orion.symphonia3.MessageElement;

import org.apache.commons.jxpath.ri.compiler.NodeTest;
import org.apache.commons.jxpath.ri.model.NodeIterator;
import org.apache.commons.jxpath.ri.model.NodePointer;

/**
 * This class represents an iterator over the child elements of a message
 * element, walking forwards or in reverse.
 */
public class MessageElementIterator implements NodeIterator {
    /**
     * Stays 0 until the first match; after that it counts the matches stepped over, starting at 1.
     */
    private int position = 0;
    /**
     * child is the current matching child, or the start point given to the constructor; it is null
     * before iteration begins and after the walk runs past the last sibling.
     */
    private MessageElement element, child = null;
    private NodePointer parent;
    private NodeTest nodeTest;
    private boolean reverse;
    /**
     * Holds the parent's child alias, read each time testChild accepts a child.
     */
    private String childAlias = null;
    private static final String[] strings;

    static {
        // Each entry is passed through decode once, when the class loads, and toString then reads
        // the results by index.
        String[] encoded = {"\005ZtW\022@\016mW\017\024", "\005ZaT\004D\037jL\\", "\005ZeT\010H\0119", "\005Zv]\027L\010w]\\", "G\017hT", "d\037wK\000N\037AT\004D\037jL(]\037vY\025F\010_[\011@\026`\005"};
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    // XOR-decodes an embedded string with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            // The key depends only on n % 5; for example, character 7 gives 7 % 5 = 2 and is XORed
            // with 4.
            switch (n % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 97;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        // intern returns the pooled instance, so equal decoded texts share one object.
        return new String(chars).intern();
    }

    public MessageElementIterator(NodePointer parent,
                                  NodeTest nodeTest,
                                  boolean reverse,
                                  NodePointer startWith) {
        this.parent = parent;
        // The parent pointer's node must be a MessageElement, or this cast throws
        // ClassCastException.
        element = (MessageElement) parent.getNode();
        if (startWith != null) {
            // A start child makes the first next() step from it, because only position 1 with a
            // null child starts from the end of the list.
            child = (MessageElement) startWith.getNode();
        }
        this.nodeTest = nodeTest;
        this.reverse = reverse;
    }

    @Override
    public NodePointer getNodePointer() {
        // With no current child, probe by moving to position 1, and return null when no child
        // matches. The probe leaves child on that match but puts position back to 0.
        if (child == null) {
            if (!setPosition(1)) {
                return null;
            }
            position = 0;
        }
        return new MessageElementPointer(parent, child, childAlias);
    }

    public int getPosition() {
        return position;
    }

    @Override
    public boolean setPosition(int position) {
        // Moves one step at a time and stops at the first step that finds nothing. For example,
        // going from 0 to 3 with two matches leaves position at 3 and child null, and returns
        // false.
        while (this.position < position) {
            if (!next()) {
                return false;
            }
        }
        while (this.position > position) {
            if (!previous()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String toString() {
        // Any null child, alias or element is replaced by strings[4].
        return new StringBuilder().append(strings[5])
                .append(this.child == null ? strings[4] : this.child.getName())
                .append(strings[2])
                .append(this.childAlias != null ? this.childAlias : strings[4])
                .append(strings[1])
                .append(this.element == null ? strings[4] : this.element.getName())
                .append(strings[0]).append(this.position)
                .append(strings[3]).append(this.reverse).append("]").toString();
    }

    private boolean previous() {
        --this.position;
        if (!this.reverse) {
            // In forward order, previous moves to the earlier sibling, and index 0 ends the walk
            // with null.
            this.child = this.child.getElementIndex() - 1 < 0 ? null : this.element.getElementAt(this.child.getElementIndex() - 1);
            while (this.child != null) {
                if (this.testChild()) {
                    return this.child != null;
                }
                this.child = this.child.getElementIndex() - 1 < 0 ? null : this.element.getElementAt(this.child.getElementIndex() - 1);
            }
            return this.child != null;
        }
        // In reverse order, previous moves to the later sibling instead.
        this.child = this.element.getElementAt(this.child.getElementIndex() + 1);
        while (this.child != null) {
            if (this.testChild()) {
                break;
            }
            this.child = this.child.getElementIndex() + 1 >= this.element.getElementCount() ? null : this.element.getElementAt(this.child.getElementIndex() + 1);
        }
        return this.child != null;
    }

    private boolean next() {
        ++this.position;
        if (!this.reverse) {
            // On the first step with no start child, the walk begins at index 0, unless the node
            // type is 0 or there are no elements.
            if (this.position == 1 && this.child == null) {
                if (this.element.getNodeType() == 0 || this.element.getElementCount() == 0) {
                    this.child = null;
                } else {
                    this.child = this.element.getElementAt(0);
                }
            } else {
                this.child = this.child.getElementIndex() + 1 >= this.element.getElementCount() ? null : this.element.getElementAt(this.child.getElementIndex() + 1);
            }
            while (this.child != null) {
                if (this.testChild()) {
                    return this.child != null;
                }
                this.child = this.child.getElementIndex() + 1 >= this.element.getElementCount() ? null : this.element.getElementAt(this.child.getElementIndex() + 1);
            }
            return this.child != null;
        }
        // On its first step, the reverse walk begins at the last child.
        if (this.position == 1 && this.child == null) {
            this.child = this.element.getElementAt(this.element.getElementCount() - 1);
        } else {
            this.child = this.element.getElementAt(this.child.getElementIndex() - 1);
        }
        while (this.child != null) {
            if (this.testChild()) {
                break;
            }
            this.child = this.child.getElementIndex() - 1 < 0 ? null : this.element.getElementAt(this.child.getElementIndex() - 1);
        }
        return this.child != null;
    }

    private boolean testChild() {
        // Matching is delegated to MessageElementPointer.testNode. On a match, the parent must be
        // a MessageElementPointer for the alias read below to succeed.
        if (!MessageElementPointer.testNode(this.parent, this.child, this.nodeTest)) return false;
        this.childAlias = ((MessageElementPointer)this.parent).getChildAlias();
        return true;
    }
}

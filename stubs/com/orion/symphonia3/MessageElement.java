// Stand-in for the maker's EDI library (com.orion.symphonia3): one part of an HL7 v2 style message.
// The tree holds every part the definition declares; a part the message lacks is there, not present.
// Node types: 0 a value, 1 an element with named parts (message, segment, composite field),
// 2 a repeating field (children: its repetitions), 3 a repeating segment (children: its occurrences).
// Unchanged parts encode as they were read.
package com.orion.symphonia3;

import java.util.ArrayList;
import java.util.List;

public class MessageElement {

    private static final String NULL = "\"\"";
    /** The escape codes of the delimiters, in the order of the delimiters. */
    private static final String ESCAPE_CODES = "FSRET";

    private final MessageFactory.Part part;
    private final int type;
    private final MessageElement parent;
    private final List<MessageElement> children = new ArrayList<MessageElement>();
    /** A value's text as encoded; null when the message has none. */
    private String raw;
    /** A segment that the message holds. */
    private boolean present;
    /** How many parts the encoded text had, kept on output. */
    private int width;
    /** The root's delimiters: field, component, repetition, escape, sub-component. */
    private String delimiters = "|^~\\&";
    private String lineEnd = "\r";
    private boolean endsWithLineEnd;

    MessageElement(MessageFactory.Part part, MessageElement parent, boolean container) {
        this.part = part;
        this.parent = parent;
        if (container) {
            type = part.level == 1 ? 3 : 2;
        } else {
            type = part.level > 1 && part.parts.isEmpty() ? 0 : 1;
            for (MessageFactory.Part child : part.parts) {
                children.add(new MessageElement(child, this, child.max > 1 && child.level < 3));
            }
        }
    }

    public String getName() {
        return part.name;
    }

    public int getNodeType() {
        return type;
    }

    public MessageElement getParent() {
        if (parent == null) {
            throw new IllegalOperationException("The message root has no parent.");
        }
        return parent;
    }

    public int getElementIndex() {
        return parent == null ? 0 : parent.children.indexOf(this);
    }

    public int getElementCount() {
        return children.size();
    }

    public MessageElement getElementAt(int index) {
        return index < 0 || index >= children.size() ? null : children.get(index);
    }

    public void removeElementAt(int index) {
        children.remove(index);
    }

    /** Adds a repetition to a repeating field. */
    public MessageElement appendElement() {
        if (type != 2) {
            throw new IllegalOperationException(getName() + " is not a repeating field.");
        }
        MessageElement child = new MessageElement(part, this, false);
        children.add(child);
        return child;
    }

    /** Adds an occurrence to a repeating segment. */
    public MessageElement appendElement(String name) {
        if (type != 3 || !getName().equals(name)) {
            throw new IllegalOperationException(getName() + " cannot hold a new " + name + ".");
        }
        MessageElement child = new MessageElement(part, this, false);
        children.add(child);
        return child;
    }

    public boolean isPresent() {
        if (type == 0) {
            return raw != null && raw.length() > 0;
        }
        if (present) {
            return true;
        }
        for (MessageElement child : children) {
            if (child.isPresent()) {
                return true;
            }
        }
        return false;
    }

    public boolean isNull() {
        return NULL.equals(type == 0 ? raw : getEncodedValue());
    }

    public void setNull() {
        setEncodedValue(NULL);
    }

    public String getValue() {
        if (type != 0) {
            return getEncodedValue();
        }
        return raw == null || isDelimiterField() ? raw : unescape(raw);
    }

    public void setValue(String value) {
        if (type != 0) {
            setEncodedValue(value);
        } else {
            raw = isDelimiterField() ? value : escape(value);
        }
    }

    /** MSH-1 and MSH-2 hold the delimiters themselves and are never escaped. */
    private boolean isDelimiterField() {
        return parent != null && parent.part.level == 1 && "MSH".equals(parent.getName()) && getElementIndex() < 2;
    }

    private String delimiters() {
        return parent == null ? delimiters : parent.delimiters();
    }

    private MessageElement root() {
        return parent == null ? this : parent.root();
    }

    public String getEncodedValue() {
        String d = delimiters();
        switch (type) {
        case 0:
            return raw == null ? "" : raw;
        case 2:
            return join(children, 0, d.charAt(2), children.size());
        case 3:
            return join(children, 0, '\n', children.size()).replace("\n", root().lineEnd);
        default:
            if (part.level == 0) {
                StringBuilder text = new StringBuilder();
                for (MessageElement segment : children) {
                    if (segment.isPresent()) {
                        text.append(text.length() == 0 ? "" : lineEnd).append(segment.getEncodedValue());
                    }
                }
                return endsWithLineEnd ? text.append(lineEnd).toString() : text.toString();
            }
            if (part.level == 1) {
                int first = "MSH".equals(getName()) ? 1 : 0;
                return getName() + d.charAt(0) + join(children, first, d.charAt(0), width);
            }
            return join(children, 0, d.charAt(1), width);
        }
    }

    /** Joins the parts from the first on, keeping at least width of them and dropping empty ones at the end. */
    private static String join(List<MessageElement> parts, int first, char delimiter, int width) {
        List<String> texts = new ArrayList<String>();
        for (int i = first; i < parts.size(); i++) {
            texts.add(parts.get(i).getEncodedValue());
        }
        int count = texts.size();
        while (count > Math.min(width, texts.size()) && texts.get(count - 1).length() == 0) {
            count--;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(i == 0 ? "" : String.valueOf(delimiter)).append(texts.get(i));
        }
        return text.toString();
    }

    /** Parses text into this element. */
    public void setEncodedValue(String text) {
        String d = delimiters();
        switch (type) {
        case 0:
            raw = text;
            break;
        case 2:
        case 3:
            children.clear();
            if (text != null && text.length() > 0) {
                for (String each : type == 2 ? split(text, d.charAt(2), Integer.MAX_VALUE) : lines(text)) {
                    MessageElement child = new MessageElement(part, this, false);
                    children.add(child);
                    child.setEncodedValue(each);
                }
            }
            break;
        default:
            if (part.level == 0) {
                parseMessage(text);
            } else if (part.level == 1) {
                parseSegment(text);
            } else {
                fill(0, split(text, d.charAt(1), children.size()));
            }
        }
    }

    private void fill(int first, List<String> values) {
        width = values.size();
        for (int i = first; i < children.size(); i++) {
            children.get(i).setEncodedValue(i - first < values.size() ? values.get(i - first) : "");
        }
    }

    private void parseSegment(String text) {
        String rest = text.length() > getName().length() ? text.substring(getName().length() + 1) : "";
        present = true;
        if ("MSH".equals(getName()) && !children.isEmpty()) {
            children.get(0).raw = String.valueOf(delimiters().charAt(0));
            fill(1, split(rest, delimiters().charAt(0), children.size() - 1));
        } else {
            fill(0, split(rest, delimiters().charAt(0), children.size()));
        }
    }

    /** Parses a whole message; false when the text is not a message of this definition. */
    boolean parseMessage(String text) {
        if (text == null || !text.startsWith("MSH") || text.length() < 8) {
            return false;
        }
        int end = text.indexOf(text.charAt(3), 4);
        String encoding = text.substring(4, end < 0 ? Math.min(8, text.length()) : end);
        delimiters = text.charAt(3) + (encoding + "^~\\&".substring(Math.min(4, encoding.length()))).substring(0, 4);
        lineEnd = text.contains("\r\n") ? "\r\n" : text.contains("\r") || !text.contains("\n") ? "\r" : "\n";
        endsWithLineEnd = text.endsWith("\r") || text.endsWith("\n");
        present = true;
        int cursor = 0;
        for (String line : lines(text)) {
            String id = line.indexOf(delimiters.charAt(0)) < 0 ? line : line.substring(0, line.indexOf(delimiters.charAt(0)));
            while (cursor < children.size()
                    && !(children.get(cursor).getName().equals(id) && (children.get(cursor).type == 3 || !children.get(cursor).present))) {
                cursor++;
            }
            if (cursor == children.size()) {
                return false;
            }
            MessageElement segment = children.get(cursor);
            (segment.type == 3 ? segment.appendElement(id) : segment).parseSegment(line);
        }
        return true;
    }

    private static List<String> lines(String text) {
        List<String> lines = new ArrayList<String>();
        for (String line : text.split("\r\n|\r|\n")) {
            if (line.length() > 0) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Splits text at the delimiter into at most limit parts; the last part keeps the rest. */
    private static List<String> split(String text, char delimiter, int limit) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < text.length() && parts.size() < limit - 1; i++) {
            if (text.charAt(i) == delimiter) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        if (text.length() > 0 || !parts.isEmpty()) {
            parts.add(text.substring(start));
        }
        return parts;
    }

    private String escape(String value) {
        String d = delimiters();
        StringBuilder text = new StringBuilder();
        for (char c : value.toCharArray()) {
            int at = d.indexOf(c);
            if (at < 0) {
                text.append(c);
            } else {
                text.append(d.charAt(3)).append(ESCAPE_CODES.charAt(at)).append(d.charAt(3));
            }
        }
        return text.toString();
    }

    private String unescape(String text) {
        String d = delimiters();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            int end = text.indexOf(d.charAt(3), i + 1);
            int code = end == i + 2 ? ESCAPE_CODES.indexOf(text.charAt(i + 1)) : -1;
            if (text.charAt(i) == d.charAt(3) && code >= 0) {
                value.append(d.charAt(code));
                i = end;
            } else {
                value.append(text.charAt(i));
            }
        }
        return value.toString();
    }

    public ValidationErrorCollection validate() {
        List<String> errors = new ArrayList<String>();
        check(this, "", errors);
        return new ValidationErrorCollection(errors);
    }

    /** Checks the parts of a present element against the definition: required parts, repetitions, lengths. */
    private static void check(MessageElement element, String path, List<String> errors) {
        if (element.type == 0) {
            String value = element.getValue();
            if (element.part.length > 0 && value != null && value.length() > element.part.length) {
                errors.add(path + " is longer than " + element.part.length + " characters.");
            }
            return;
        }
        for (MessageElement child : element.children) {
            String childPath = path.length() == 0 ? child.getName() : path + "." + child.getName();
            List<MessageElement> instances = new ArrayList<MessageElement>();
            for (MessageElement instance : child.type >= 2 ? child.children : java.util.Collections.singletonList(child)) {
                if (instance.isPresent()) {
                    instances.add(instance);
                }
            }
            if (instances.size() < child.part.min) {
                errors.add(childPath + " is required " + child.part.min + " time(s) but is present " + instances.size() + " time(s).");
            }
            if (instances.size() > child.part.max) {
                errors.add(childPath + " may repeat " + child.part.max + " time(s) but is present " + instances.size() + " time(s).");
            }
            for (MessageElement instance : instances) {
                check(instance, childPath, errors);
            }
        }
    }
}

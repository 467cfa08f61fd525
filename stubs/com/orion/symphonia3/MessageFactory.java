// Stand-in for the maker's EDI library (com.orion.symphonia3): reads a message definition in this
// stand-in's own plain-text (PCF) format and parses HL7 v2 style messages with it.
//
// The format, one declaration a line ('#' starts a comment line):
//   message NAME
//   segment NAME MIN MAX            (MAX a number or *; MAX above 1 repeats the segment)
//   field NAME MIN MAX [LENGTH]     (belongs to the segment above; MAX above 1 repeats the field)
//   component NAME MIN MAX [LENGTH] (belongs to the field above)
package com.orion.symphonia3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MessageFactory {

    /** One declared part of a message: the message (level 0), a segment, a field or a component. */
    static final class Part {
        final String name;
        final int level;
        final int min;
        final int max;
        final int length;
        final List<Part> parts = new ArrayList<Part>();

        Part(String name, int level, int min, int max, int length) {
            this.name = name;
            this.level = level;
            this.min = min;
            this.max = max;
            this.length = length;
        }
    }

    private static final String[] KEYWORDS = { "message", "segment", "field", "component" };

    private Part message;

    public void loadDefinition(InputStream inputStream) throws InvalidFileException, IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        Part[] open = new Part[3];
        int lineNumber = 0;
        for (String line; (line = reader.readLine()) != null;) {
            lineNumber++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            int level = 0;
            while (level < KEYWORDS.length && !KEYWORDS[level].equals(words[0])) {
                level++;
            }
            String where = "Line " + lineNumber + " of the definition";
            if (open[0] == null ? level != 0 || words.length != 2 : level == 0 || level == 4) {
                throw new InvalidFileException(where + " must begin with 'message NAME', then declare segments, fields and components.");
            }
            if (level == 0) {
                open[0] = new Part(words[1], 0, 1, 1, 0);
                continue;
            }
            if (open[level - 1] == null) {
                throw new InvalidFileException(where + " declares a " + words[0] + " outside a " + KEYWORDS[level - 1] + ".");
            }
            if (words.length < 4 || words.length > 5) {
                throw new InvalidFileException(where + " must read '" + words[0] + " NAME MIN MAX [LENGTH]'.");
            }
            Part part = new Part(words[1], level, number(words[2], where), "*".equals(words[3]) ? Integer.MAX_VALUE
                    : number(words[3], where), words.length == 5 ? number(words[4], where) : 0);
            if (part.max < 1 || part.min > part.max) {
                throw new InvalidFileException(where + " gives " + words[1] + " a minimum above its maximum, or no maximum.");
            }
            open[level - 1].parts.add(part);
            if (level < 3) {
                open[level] = part;
            }
            if (level == 1) {
                open[2] = null;
            }
        }
        if (open[0] == null || open[0].parts.isEmpty()) {
            throw new InvalidFileException("The definition declares no message with segments.");
        }
        message = open[0];
    }

    private static int number(String text, String where) throws InvalidFileException {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new InvalidFileException(where + " has '" + text + "' where a number belongs.");
        }
    }

    /**
     * Parses a message of this definition.
     *
     * @return the message's root element, or null when the text is not a message of this definition
     */
    public MessageElement parse(String text) {
        if (message == null) {
            throw new IllegalOperationException("No definition has been loaded.");
        }
        MessageElement root = new MessageElement(message, null, false);
        return root.parseMessage(text) ? root : null;
    }
}

// Stand-in for the maker's mapper library: reads a Rimu mapper file in this stand-in's own format.
// The file begins with the line "#RIMU"; then each part is a line "Source TYPE LENGTH" or
// "Target TYPE LENGTH" (TYPE 0 PCF, 1 XPF, 3 XML) followed by LENGTH bytes of that definition.
package com.orion.mapper.rimu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Rimu {

    private final Map<String, byte[]> parts = new HashMap<String, byte[]>();
    private final Map<String, Integer> types = new HashMap<String, Integer>();

    public Rimu(Object owner) {
    }

    /** @return false when the stream holds no well-formed Rimu file */
    public boolean Load(InputStream inputStream) {
        try {
            byte[] bytes = read(inputStream, -1);
            int at = 0;
            boolean first = true;
            while (at < bytes.length) {
                int end = at;
                while (end < bytes.length && bytes[end] != '\n') {
                    end++;
                }
                String line = new String(bytes, at, end - at, "UTF-8").trim();
                at = end + 1;
                if (first) {
                    if (!line.equals("#RIMU")) {
                        return false;
                    }
                    first = false;
                } else if (line.length() > 0) {
                    String[] words = line.split("\\s+");
                    int length = words.length == 3 ? Integer.parseInt(words[2]) : -1;
                    if (!(words[0].equals("Source") || words[0].equals("Target")) || length < 0 || at + length > bytes.length) {
                        return false;
                    }
                    types.put(words[0], Integer.valueOf(words[1]));
                    byte[] part = new byte[length];
                    System.arraycopy(bytes, at, part, 0, length);
                    parts.put(words[0], part);
                    at += length;
                }
            }
            return !first;
        } catch (IOException e) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public UserData GetUserData(String name) {
        byte[] part = parts.get(name);
        return part == null ? null : new UserData(new ByteArrayInputStream(part), part.length);
    }

    public int GetSourceType() {
        return types.containsKey("Source") ? types.get("Source") : -1;
    }

    public int GetTargetType() {
        return types.containsKey("Target") ? types.get("Target") : -1;
    }

    /** Reads length bytes, or all when length is -1. */
    public static byte[] read(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int left = length < 0 ? Integer.MAX_VALUE : length;
        for (int n; left > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, left))) != -1; left -= n) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

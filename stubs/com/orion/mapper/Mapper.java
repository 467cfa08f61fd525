// Stand-in for the maker's mapper library: reads a mapping (ECC) definition in this stand-in's own
// plain format and records numbered errors for a malformed one:
//   mapping NAME
//   map SOURCE-PATH -> TARGET-PATH     (one or more; '#' starts a comment line)
package com.orion.mapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class Mapper {

    private final LinkedList<Error> errors = new LinkedList<Error>();
    private final Map<String, String> rules = new LinkedHashMap<String, String>();

    /** @return false when the mapping is malformed; GetErrors() then says why */
    public boolean LoadDefinition(InputStream inputStream) {
        errors.clear();
        rules.clear();
        boolean named = false;
        int lineNumber = 0;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            for (String line; (line = reader.readLine()) != null;) {
                lineNumber++;
                String[] words = line.trim().split("\\s+");
                if (words[0].length() == 0 || words[0].startsWith("#")) {
                    continue;
                }
                if (!named) {
                    named = words.length == 2 && words[0].equals("mapping");
                    if (!named) {
                        errors.add(new Error(1, "line " + lineNumber + " must be 'mapping NAME'"));
                        return false;
                    }
                } else if (words.length == 4 && words[0].equals("map") && words[2].equals("->")) {
                    rules.put(words[3], words[1]);
                } else {
                    errors.add(new Error(2, "line " + lineNumber + " must be 'map SOURCE -> TARGET'"));
                }
            }
        } catch (IOException e) {
            errors.add(new Error(3, "the mapping could not be read: " + e.getMessage()));
        }
        if (errors.isEmpty() && rules.isEmpty()) {
            errors.add(new Error(4, "the mapping maps nothing"));
        }
        return errors.isEmpty();
    }

    public LinkedList<Error> GetErrors() {
        return errors;
    }
}

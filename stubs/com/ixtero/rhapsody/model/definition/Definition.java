// Stand-in for the engine's definition: a named definition, in a mode, read from bytes or a file.
package com.ixtero.rhapsody.model.definition;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Definition {

    private final String definitionName;
    private final DefinitionMode mode;
    private final byte[] bytes;
    private final File file;

    public Definition(String definitionName, DefinitionMode mode, byte[] bytes) {
        this.definitionName = definitionName;
        this.mode = mode;
        this.bytes = bytes.clone();
        this.file = null;
    }

    public Definition(String definitionName, DefinitionMode mode, File file) {
        this.definitionName = definitionName;
        this.mode = mode;
        this.bytes = null;
        this.file = file;
    }

    public String getDefinitionName() {
        return definitionName;
    }

    public DefinitionMode getMode() {
        return mode;
    }

    public InputStream getInputStream() throws IOException {
        return file != null ? new FileInputStream(file) : new ByteArrayInputStream(bytes);
    }

    /** Definitions are the same when their names and modes are. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Definition && definitionName.equals(((Definition) other).definitionName)
                && mode == ((Definition) other).mode;
    }

    @Override
    public int hashCode() {
        return definitionName.hashCode();
    }

    @Override
    public String toString() {
        return definitionName;
    }
}

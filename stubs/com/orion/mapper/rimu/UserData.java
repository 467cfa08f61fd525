// Stand-in for the maker's mapper library: one definition held in a Rimu file.
package com.orion.mapper.rimu;

import java.io.InputStream;

public class UserData {

    public final InputStream stream;
    public final int length;

    UserData(InputStream stream, int length) {
        this.stream = stream;
        this.length = length;
    }
}

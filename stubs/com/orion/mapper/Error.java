// Stand-in for the maker's mapper library: a numbered error found while loading a mapping.
package com.orion.mapper;

public class Error {

    private final long number;
    private final String description;

    Error(long number, String description) {
        this.number = number;
        this.description = description;
    }

    public long GetErrorNumber() {
        return number;
    }

    public String GetDescription() {
        return description;
    }
}

// Stand-in for the engine's message property: a named text value.
package com.ixtero.rhapsody.message;

public class MessageProperty {

    private final String name;
    private String value;

    MessageProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

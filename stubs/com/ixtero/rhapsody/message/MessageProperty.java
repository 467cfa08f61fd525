// Stand-in for the engine's message property: a text value.
package com.ixtero.rhapsody.message;

public class MessageProperty {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

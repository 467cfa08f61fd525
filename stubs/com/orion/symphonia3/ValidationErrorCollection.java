// Stand-in for the maker's EDI library (com.orion.symphonia3): the errors found by validating a message.
package com.orion.symphonia3;

import java.util.List;

public class ValidationErrorCollection {

    private final List<String> errors;

    ValidationErrorCollection(List<String> errors) {
        this.errors = errors;
    }

    public int count() {
        return errors.size();
    }

    public String item(int index) {
        return errors.get(index);
    }
}

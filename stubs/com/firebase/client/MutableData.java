/*
 * Stand-in for the Firebase client's MutableData: the value a transaction reads and replaces.
 */
package com.firebase.client;

public class MutableData {

    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

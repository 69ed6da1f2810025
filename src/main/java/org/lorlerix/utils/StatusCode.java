/*
 * Process exit codes; ERROR's -1 shows up in the OS exit status as 255.
 */
package org.lorlerix.utils;

public enum StatusCode {
    ERROR(-1);

    private final int value;

    StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

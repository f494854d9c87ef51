package com.fenvolia.taskerm.model;

/**
 * A value an edit helper wrote into an arg field: the field's index and its new text.
 */
public final class ArgFieldUpdate {
    private final int index;
    private final String value;

    public ArgFieldUpdate(int index, String value) {
        this.index = index;
        this.value = value;
    }
}

/*
 * Immutable pair of a TextWatcher and the field index it belongs to, so a watcher can be matched
 * back to its field.
 */
package com.fenvolia.taskerm.helper.edit;

import android.text.TextWatcher;

public final class IndexedTextWatcher {

    private final int index;

    private final TextWatcher watcher;

    public final int getIndex() {
        return this.index;
    }

    public final TextWatcher getWatcher() {
        return this.watcher;
    }

    public IndexedTextWatcher(int index, TextWatcher watcher) {
        this.index = index;
        this.watcher = watcher;
    }
}

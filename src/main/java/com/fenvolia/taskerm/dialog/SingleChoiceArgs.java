package com.fenvolia.taskerm.dialog;

import android.content.Context;

import java.util.List;

/**
 * What a single-choice dialog shows: a title, the items, whether it can be cancelled, the item
 * selected at first and an icon.
 */
public final class SingleChoiceArgs<T> {
    private final Context context;
    private final int titleRes;
    private final List<T> items;
    private final boolean cancelable;
    private final T selected;
    private final Integer iconRes;

    /**
     * Kotlin's default-arguments form: bit 8 of mask makes cancelable true, bit 16 selected null,
     * bit 32 iconRes null.
     */
    public SingleChoiceArgs(Context context, int titleRes, List<T> items, boolean cancelable, T selected, Integer iconRes, int mask, Object marker) {
        this.context = context;
        this.titleRes = titleRes;
        this.items = items;
        this.cancelable = (mask & 8) != 0 || cancelable;
        this.selected = (mask & 16) != 0 ? null : selected;
        this.iconRes = (mask & 32) != 0 ? null : iconRes;
    }

    public Context getContext() {
        return this.context;
    }

    public int getTitleRes() {
        return this.titleRes;
    }

    public List<T> getItems() {
        return this.items;
    }

    public boolean isCancelable() {
        return this.cancelable;
    }

    public T getSelected() {
        return this.selected;
    }

    public Integer getIconRes() {
        return this.iconRes;
    }
}

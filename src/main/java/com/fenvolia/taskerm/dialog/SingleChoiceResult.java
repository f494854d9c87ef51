package com.fenvolia.taskerm.dialog;

/**
 * The answer of a single-choice dialog: the button that closed it and the item chosen, null when
 * cancelled.
 */
public final class SingleChoiceResult<T> {
    public enum Button {
        Ok, Cancel;

        public boolean isCancel() {
            return this == Cancel;
        }
    }

    private final Button button;
    private final T selected;

    public SingleChoiceResult(Button button, T selected) {
        this.button = button;
        this.selected = selected;
    }

    public Button getButton() {
        return this.button;
    }

    public T getSelected() {
        return this.selected;
    }
}

/*
 * Sets up state edit argument fields with change updates discarded, and looks up the view with id
 * lhs so it can be focused.
 */
package com.fenvolia.taskerm.helper.edit;

import android.widget.EditText;
import android.widget.Spinner;

import com.fenvolia.taskerm.helper.EditHelper;
import com.fenvolia.taskerm.model.ArgFieldUpdate;

import io.reactivex.functions.Consumer;

import net.ixletro.android.taskerm.R;
import net.ixletro.android.taskerm.StateEdit;

public final class StateEditHelper extends EditHelper<StateEdit> {

    public StateEditHelper(StateEdit activity) {
        super(activity);
    }

    public final void setupFields(Spinner[] spinners, EditText[] editTexts) {
        setupArgFields(spinners, editTexts, false, new Consumer<ArgFieldUpdate>() {
            @Override
            public void accept(ArgFieldUpdate it) {
                // updates are ignored here
            }
        });
    }

    public final EditText findLhsView() {
        // The cast throws if a view with this id exists but is not an EditText.
        return (EditText) getActivity().findViewById(R.id.lhs);
    }

    /**
     * Returns null when the activity has no lhs view, otherwise the result of requestFocus, which
     * is false if the view could not take focus.
     */
    public final Boolean focusLhs() {
        EditText lhs = findLhsView();
        return lhs != null ? Boolean.valueOf(lhs.requestFocus()) : null;
    }
}

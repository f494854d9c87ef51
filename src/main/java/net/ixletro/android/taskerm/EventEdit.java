/*
 * Edits the text args of a TaskerEvent passed as a bundle under "ecntxt". onCreate rebuilds the
 * event from the saved state when there is one, else from the intent, and makes one row per arg,
 * showing an edit box only for type-1 args. saveFields copies the boxes back into the event before
 * the state is saved and before the back press returns the event as RESULT_OK. For the NFC tag
 * event, the buttons of the first two rows let the helper fill the boxes.
 */
package net.ixletro.android.taskerm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.fenvolia.taskerm.helper.EditHelperHost;
import com.fenvolia.taskerm.helper.edit.EventEditHelper;

/**
 * Editor activity for one TaskerEvent: it receives the event in the "ecntxt" extra and returns it
 * there with its text args as edited. The NFC tag event's ID and content rows get a button that
 * reads them from a tag.
 */
public class EventEdit extends HasArgsEdit implements EditHelperHost {
    /**
     * Only the event of this code shows the buttons of rows 0 and 1.
     */
    private static final int CODE_NFC_TAG = 2076;

    private final EventEditHelper helper = new EventEditHelper(this);
    private TaskerEvent event;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreateWithLayout(bundle, R.layout.arglist);

        // After re-creation the saved bundle takes precedence over the intent, so text typed
        // before a rotation survives.
        Bundle b = bundle == null ? getIntent().getBundleExtra("ecntxt") : bundle.getBundle("ecntxt");
        event = new TaskerEvent(new ParamReader(b));

        createArgViews(event.getArgCount(), 0);
        for (int i = 0; i < event.getArgCount(); i++) {
            argLabels[i].setText(event.getArgLabel(getResources(), i));
            // Type 1 is a string arg. Rows of other types keep a hidden box, and saveFields skips
            // them.
            if (event.getArgType(i) == 1) {
                argEdits[i].setVisibility(View.VISIBLE);
                argEdits[i].setText(event.getStringArg(i).getValue());
            }
        }

        if (event.getCode() == CODE_NFC_TAG) {
            argButtons[0].setVisibility(View.VISIBLE);
            argButtons[1].setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only buttons 0 and 1 are ever shown, so other clicks do nothing.
        if (v == argButtons[0])
            helper.fillIdFields(argEdits);
        else if (v == argButtons[1])
            helper.fillPayloadFields(argEdits);
    }

    private void saveFields() {
        for (int i = 0; i < event.getArgCount(); i++)
            if (event.getArgType(i) == 1)
                event.setStringArg(i, argEdits[i].getText().toString());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The event must be updated before serialize, or the saved bundle would hold the text from
        // before the edit.
        saveFields();
        outState.putBundle("ecntxt", event.serialize(0).toBundle());
    }

    @Override
    public void onBackPressed() {
        saveFields();
        // Back is the only way out that returns the event, and it always reports RESULT_OK.
        setResult(RESULT_OK, new Intent().putExtra("ecntxt", event.serialize(0).toBundle()));
        finish();
    }

    @Override
    protected void onDestroy() {
        helper.onDestroy();
        super.onDestroy();
    }

    /**
     * The rows' seek bars report to this listener, but this editor ignores them.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

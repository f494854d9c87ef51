/*
 * Edits a single list item (a SubAction): its label, icon, action and selected flag, shown in the
 * row views supplied by HasArgsEdit. The item comes from the "item" intent extra or the saved
 * state, or is created empty. Text and checkbox values are copied back into it by
 * saveFieldsToItem. The icon and action are picked in ImageSelect and ActionEdit, and their
 * results, handled in onActivityResult, update the item and redraw the rows. Back or home returns
 * the packed item with RESULT_OK.
 */
package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

public class ListItemEdit extends HasArgsEdit {
    /**
     * Four rows whose indexes 0 to 3 are label, icon, action and selected; the first number of
     * each row is the type that refreshRows switches on (1 text, 4 image, 3 checkbox), and key "w"
     * turns on word capitalisation.
     */
    protected final static ArgKeys fieldDefinitions = new ArgKeys(
            4,
            1, R.string.pl_label, "w", 0,
            4, R.string.pl_icon, "", 0,
            1, R.string.pl_action, "act", 0,
            3, R.string.pl_selected, "", 0);

    private SubAction item = null;
    private boolean showSelect = false;
    /**
     * Defaults to 511 when absent and is passed unchanged to ImageSelect.createIntent.
     */
    private int imageSelectFlags = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreateWithLayout(savedInstanceState, R.layout.arglist);

        buildFieldRows();

        // A fresh start reads the intent extras; a recreated activity reads its saved bundle, so
        // in-progress edits survive.
        if (savedInstanceState == null)
        {
            if (getIntent().hasExtra("item")) {
                item = new SubAction(new ParamReader(getIntent().getBundleExtra("item")));
            }
            showSelect = getIntent().getBooleanExtra("showSelect", false);
            imageSelectFlags = getIntent().getIntExtra("imageSelectFlags", 511);
        }
        else {
            if (savedInstanceState.containsKey("item")) {
                item = new SubAction(new ParamReader(savedInstanceState.getBundle("item")));
            }
            showSelect = savedInstanceState.getBoolean("showSelect");
            imageSelectFlags = savedInstanceState.getInt("imageSelectFlags", 511);
        }

        if (item == null)
            item = new SubAction();

        refreshRows(-1);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (item != null) {
            // Copies the current field values into the item first, so typed text is not lost
            // across recreation.
            saveFieldsToItem();

            savedInstanceState.putBundle("item", item.pack(0).toBundle());
            savedInstanceState.putBoolean("showSelect", showSelect);
            savedInstanceState.putInt("imageSelectFlags", imageSelectFlags);
        }
    }

    /**
     * Only the label and selected flag come from views; icon and action are written straight into
     * the item in onActivityResult.
     */
    private void saveFieldsToItem() {
        item.setLabel(CommonUtil.getText(argEdits[0]));
        if (argCheckBoxes[3].isChecked())
            item.select();
        else
            item.deselect();
    }

    /**
     * Always returns RESULT_OK, so back counts as accepting the edit; the cancel menu item
     * finishes without setting a result.
     */
    private boolean saveAndFinish() {
        saveFieldsToItem();

        Intent intent = new Intent();
        intent.putExtra("item", item.pack(0).toBundle());
        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
    }

    private void buildFieldRows() {
        createArgViews(
                fieldDefinitions.size(),
                1583
        );
    }

    public void refreshRows(int justAdded) {
        TaskAction taskAction = null;

        // Each row starts with all parts hidden except the row itself, turns on what its type
        // needs, then applies every visibility together at the end.
        for (int index = 0; index < fieldDefinitions.size(); index++) {

            String labelText = ResourceUtil.getString(this, fieldDefinitions.getLabelRes(index));

            int rowVis = View.VISIBLE, etVis = View.GONE, tbVis = View.GONE, buttonVis = View.GONE, ivVis = View.GONE, textVis = View.GONE, cbVis = View.GONE;

            switch (fieldDefinitions.getType(index)) {
                case 1:
                    argEdits[index].setLines(1);
                    int inputType = InputType.TYPE_CLASS_TEXT;
                    if (fieldDefinitions.getKey(index).equals("w"))
                        inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    CommonUtil.setInputType(argEdits[index], inputType);

                    // Of the type 1 rows, index 0 (label) is an editable field, while index 2
                    // (action) shows a button plus the action's name when one is set.
                    if (index != 0) {
                        buttonVis = View.VISIBLE;

                        taskAction = item.getAction();
                        if (taskAction != null) {
                            argTexts[index].setText(taskAction.getName(getResources(), false));

                            textVis = View.VISIBLE;
                        }
                    } else {
                        etVis = View.VISIBLE;

                        argEdits[index].setText(item.getLabel());
                    }
                    break;
                case 3:
                    // Without showSelect the whole selected row is hidden; its box still holds the
                    // item's selection, which saveFieldsToItem reads back.
                    argCheckBoxes[index].setChecked(item.isSelected());
                    if (showSelect) {
                        cbVis = View.VISIBLE;
                    } else {
                        rowVis = View.GONE;
                    }
                    break;
                case 4:
                    ivVis = View.VISIBLE;
                    // When the icon cannot be shown, the text view is made visible instead.
                    if (!setArgIcon(index, item.getIcon(), 1.0f)) {
                        textVis = View.VISIBLE;
                    }
                    break;
                default:
            }

            argRows[index].setVisibility(rowVis);
            argLabels[index].setText(labelText);
            argLabels[index].setVisibility(View.VISIBLE);
            argEdits[index].setVisibility(etVis);
            argTexts[index].setVisibility(textVis);
            argImages[index].setVisibility(ivVis);
            argToggles[index].setVisibility(tbVis);
            argActionButtons[index].setVisibility(buttonVis);
            argCheckBoxes[index].setVisibility(cbVis);
        }
    }

    private void focusField(int index) {
        argEdits[index].requestFocus();

        // Index 2 is the action row, so it opens ActionEdit with the current action, if any.
        if (index == 2) {
            launchActionEdit(item.hasAction() ? item.getAction() : null);
        }
    }

    @Override
    public void onClick(View v) {
        // Scans every MAX_ARGS slot and matches the clicked view against each row's icon and
        // action buttons.
        for (int i = 0; i < MAX_ARGS; i++) {
            if (v == argIconButtons[i]) {
                startActivityForResult(ImageSelect.createIntent(this, imageSelectFlags), RC_IMAGE);
            } else if (v == argActionButtons[i]) {
                focusField(i);
            } else if (v == argCheckBoxes[i]) {
                // checkbox state is read when the item is saved
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.createHelpMenu(menu, R.string.ml_help_this_screen, -1);
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MI_CANCEL:
            finish();
            return true;

        case android.R.id.home:
            saveAndFinish();
            return true;
        }
        return false;
    }

    private void launchActionEdit(TaskAction oldAction) {

        Intent intent = new Intent(this, ActionEdit.class);

        intent.putExtra("raf", ActionEdit.Restriction.None.toString());
        intent.putExtra("actioncode", -1);
        intent.putExtra("noa", 1);

        if (oldAction != null) {
            // An action whose code is at or above FIRST_PLUGIN_CODE but whose plugin is missing
            // shows an error and the editor is not opened.
            if ((oldAction.getCode() >= ActionTable.FIRST_PLUGIN_CODE) && (!ConditionStore.hasPlugin(ConditionStore.ConditionKind.Action, oldAction.getCode()))) {
                CommonUtil.showErrorMessage(this, R.string.err_missing_plugin);
                return;
            }
            intent.putExtra("aci", oldAction.serialize(0).toBundle());
        }

        startActivityForResult(intent, RC_ACTION);
    }

    private static final int RC_IMAGE = 4;
    private static final int RC_ACTION = 5;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than OK are ignored and leave the item unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_IMAGE) {
                ActionArgs actionArgs = ImageSelect.getResultIcon(intent);
                // A null icon result is replaced by an empty ActionArgs, which clears the item's
                // icon.
                if (actionArgs == null)
                    actionArgs = new ActionArgs();
                item.setIcon(actionArgs);
                refreshRows(1);
                return;
            }

            if (requestCode == RC_ACTION) {
                // A missing "actisss" bundle is logged and the current action is kept.
                Bundle actionBundle = intent.getBundleExtra("actisss");
                if (actionBundle == null) {
                    Logger.info("LIE", "oar: null action bundle");
                } else {
                    item.setAction(new TaskAction(new ParamReader(actionBundle)));
                    refreshRows(2);
                }
            }
        }

    }

    /**
     * Empty overrides; nothing on this screen reacts to seek bar changes.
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

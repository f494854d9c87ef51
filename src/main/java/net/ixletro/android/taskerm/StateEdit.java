/*
 * Edits a single TaskerState through a row-based form of up to seven argument rows and hands the
 * result back to the caller as a bundle under "scntxt". The state arrives from the launching
 * intent or saved instance state, or is created when a type is picked in the type dialog.
 * refreshFields turns each argument's type and StateSpecs metadata into visible widgets, and
 * saveFieldsToState reads those widgets back into the state. saveAndExit runs validateFields, then
 * saveFieldsToState, then optional location or Bluetooth prompts before returnStateResult
 * finishes. For state codes 7 and 106 the grab toggle starts live cell-ID or magnetic-field
 * monitoring, which feeds the same rows.
 */
package net.ixletro.android.taskerm;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvolia.taskerm.helper.EditHelperHost;
import com.fenvolia.taskerm.helper.edit.StateEditHelper;
import com.fenvolia.taskerm.util.HelperRequest;
import com.fenvolia.taskerm.util.HelperResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StateEdit extends HasArgsEdit implements EditHelperHost {
    /**
     * Non-null only while cell monitoring is running; setCellMonitoring uses it to refuse a second
     * start and to know there is something to stop.
     */
    private PhoneStateListenerCommon phoneListener = null;
    /**
     * Registered magnetic-field listener, or null when no readout is active; setMagnetMonitoring
     * unregisters it before registering a new one.
     */
    private SensorEventListener magnetListener = null;
    private ToggleButton grabButton;
    private CheckBox invertCheckBox;
    private TaskerState state;
    /**
     * Cell IDs shown in row 0 during cell monitoring, kept index-aligned with cellCounts so
     * position i in both lists describes the same cell.
     */
    private List<String> cellNames = new ArrayList<>();
    /**
     * Last signal value per cell, parallel to cellNames; loadCellNamesFromField fills it with
     * zeros so both lists stay the same length.
     */
    private List<Integer> cellCounts = new ArrayList<>();
    /**
     * Latest signal value delivered by PhoneStateHandler in msg.arg1; grabCurrentCell records it
     * against the serving cell.
     */
    private int signalStrength = 0;
    /**
     * ID of the serving cell from the last grabCurrentCell; updateCellDisplay marks the matching
     * line with " <".
     */
    private String currentCellId = "";

    /**
     * Shared by permission requests, permission results and per-state field setup; constructed
     * with this activity as its host.
     */
    private StateEditHelper permissionHelper = new StateEditHelper(this);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Widgets are first copied into the state so unsaved edits survive recreation, then the
        // serialized state is stored under "tst", the key onCreate reads back.
        super.onSaveInstanceState(outState);

        if (state != null) {
            saveFieldsToState();
            outState.putBundle("tst", state.serialize(0).toBundle());
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreateWithLayout(bundle, R.layout.stateedit);
        setTitles(true, R.string.word_variable, R.string.pl_value);
        setTitle(ResourceUtil.getString(this, R.string.at_state_edit));

        invertCheckBox = (CheckBox) findViewById(R.id.invert_checkbox);

        // Builds the seven argument rows that every later loop indexes from 0 to 6; the second
        // argument depends on useAltLimit.
        createArgViews(7, useAltLimit ? 49131 : 16363);

        // Every row's plus, minus, checkbox and condition buttons route to onClick, which finds
        // the row by comparing the clicked view against each array.
        for (int i = 0; i < 7; i++) {
            plusButtons[i].setOnClickListener(this);
            minusButtons[i].setOnClickListener(this);
            argChecks[i].setOnClickListener(this);
            conditionButtons[i].setOnClickListener(this);
        }

        grabButton = (ToggleButton) findViewById(R.id.button_grab);
        grabButton.setOnClickListener(this);

        // Fields stay hidden until a state exists and refreshFields decides which rows to show.
        setFieldsVisible(false);

        CommonUtil.setViewText(this, R.id.word_invert, R.string.word_invert);

        // A fresh start reads the state passed by the caller; a recreated activity reads the copy
        // saved by onSaveInstanceState instead.
        Bundle tstate = (bundle == null) ? getIntent().getBundleExtra("scntxt") : bundle.getBundle("tst");

        // With no state and a fresh start the user must pick a type first; on recreation without a
        // saved state nothing is rebuilt here.
        if (tstate == null) {
            if (bundle == null) {
                clearFields();
                showEditDialog();
            }
        } else {
            state = new TaskerState(new BundleWrapper(tstate));

            // Passing -1 rebuilds every row instead of a single one.
            refreshFields(-1);

            if (state.getStateCode() == 7)
                TipUtil.showTip(this, R.string.tip_cell_near_workarounds);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 8 is the one onOptionsItemSelected maps to showEditDialog.
        final int MI_EDITSTATE = 8;
        MenuUtil.addEditItem(this, MI_EDITSTATE,
                R.string.word_state,
                menu);

        // The detailed help item, id 7777, appears only when the state has a help anchor;
        // applyStateType invalidates the menu so this is re-evaluated after a type change.
        if (state != null && state.getHelpAnchor() != null) {
            final int MI_DETAILED = 7777;
            MenuUtil.addDetailedHelpItem(this,
                    MI_DETAILED,
                    menu);
        }

        return super.createHelpMenu(
                menu,
                R.string.ml_help_this_screen,
                R.string.ml_state_help_index);
    }

    /**
     * Opens the picker matching the row's StateSpecs tag; pendingIndex tells the asynchronous
     * dialog and activity-result handlers which row to fill.
     */
    private void pickForField(final int i) {
        argEdits[i].requestFocus();

        String picker = StateSpecs.getParamString(state.getStateCode(), i);

        // The branch order matters: the state code 7 test comes after "ctit" and before "ccal", so
        // for code 7 every tag not matched above opens the recent-cells list, and code 186 is
        // reached only when no earlier test matched.
        if (picker.equals("cloc")) {
            pendingIndex = i;

            List<String> calLocList = PackageChecker.getCalendarLocations(getContentResolver(), getCellSpecText());
            pickFromList(R.string.dialog_title_calendar_loc, calLocList, R.string.warn_no_calendar_tits);
        } else if (picker.equals("m")) {

            // The text editor reports back through this handler; what == 1 carries the edited text
            // under "text" and writes it into row i.
            final Handler messageHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == 1) {
                        Bundle data = message.getData();
                        String text = data.getString("text");
                        CommonUtil.setText(argEdits[i], text);
                    }
                }
            };

            showTextEditor(messageHandler, getTextResource());
        } else if (picker.equals("prof")) {
            showProfilePicker(i, true);
        } else if (picker.equals("btn")) {
            pendingIndex = i;
            pickBluetoothDevice(R.string.dialog_title_bt_name);
        } else if (picker.equals("bta")) {
            pendingIndex = i;
            pickBluetoothDevice(R.string.dialog_title_bt_address);
        } else if (picker.equals("btc")) {
            pendingIndex = i;
            pickBluetoothClass();
        } else if (picker.equals("ssid")) {
            pendingIndex = i;
            pickWifiNetwork(R.string.dialog_title_wifi_ssid);
        } else if (picker.equals("mac")) {
            pendingIndex = i;
            pickWifiNetwork(R.string.dialog_title_wifi_mac);
        } else if (picker.equals("p") || picker.equals("sms")) {
            // pendingIndex is set after the picker opens; onActivityResult reads it to know which
            // row receives the contact data.
            ContactHelper.openContactPicker(this, argEdits[i], true);
            pendingIndex = i;
        } else if (picker.equals("ctit")) {
            pendingIndex = i;
            List<String> calTitList = PackageChecker.getCalendarTitles(getContentResolver(), getCellSpecText());
            pickFromList(R.string.dialog_title_calendar_tit, calTitList, R.string.warn_no_calendar_tits);
        } else if (state.getStateCode() == 7) {
            pendingIndex = i;
            pickRecentCells();
        } else if (picker.equals("ccal")) {
            pendingIndex = i;
            pickFromList(
                    R.string.dialog_title_calendar_cal,
                    CommonUtil.toList(PackageChecker.getCalendarsBySource(getContentResolver(), -1, true, true).keySet()),
                    R.string.warn_no_calendars);
        } else if (state.getStateCode() == 186) {
            permissionHelper.setupFields(argSpinners, argEdits);
        }
    }

    /**
     * Focusing row i first means the variable dialog's choice lands in that row's field.
     */
    private void openVariablePicker(final int i) {
        argEdits[i].requestFocus();
        openVariableDialog(R.string.dialog_title_variable_select, false, state, null);
    }

    @Override
    public void onClick(View v) {
        // Shared views are handled by the base class; the dynamic variable button is checked only
        // when handleClick reports it consumed the click.
        if (handleClick(v, state)) {
            if (dynamicVarButton.equals(v))
                openVariableDialog(R.string.dialog_title_variable_select_dynamic, false, state, null);
        } else if (grabButton.equals(v)) {
            // isChecked already reflects the new toggle position, so pressed means monitoring
            // should start.
            boolean pressed = grabButton.isChecked();

            if (state != null && state.getStateCode() == 106) {
                setMagnetMonitoring(pressed);
            } else {
                try {
                    // A false return means permission was not granted, so the toggle is flipped
                    // back to match the stopped state.
                    if (!setCellMonitoring(pressed))
                        grabButton.setChecked(!pressed);
                } catch (SecurityException e) {
                    CommonUtil.showErrorMessage(this, e.getMessage());
                    grabButton.setChecked(false);
                }
            }
        } else { // button per row
            // Finds the clicked row by comparing v against each row's buttons in turn.
            for (int i = 0; i < 7; i++) {
                if (v == conditionButtons[i]) {
                    // don't need to know row, since only expecting 1 arg
                    pendingIndex = 0;

                    // Launches the condition editor with request code 1; onActivityResult stores
                    // the returned bundle into argument 0.
                    Intent ci = ConditionStore.createIntent(this, ConditionStore.ConditionKind.Condition,
                            state.getPluginArg(pendingIndex), state.getStateCode(), null);
                    if (ci != null)
                        startActivityForResult(ci, 1);
                } else if (v == plusButtons[i]) {
                    // Programmatic progress changes reach onProgressChanged with fromUser false,
                    // which it ignores, so it is called directly with true to refresh the value
                    // label.
                    seekBars[i].incrementProgressBy(1);
                    onProgressChanged(seekBars[i], seekBars[i].getProgress(), true);
                } else if (v == minusButtons[i]) {
                    seekBars[i].incrementProgressBy(-1);
                    onProgressChanged(seekBars[i], seekBars[i].getProgress(), true);
                } else if (v == fieldButtons[i]) {
                    pickForField(i);
                } else if (v == varButtons[i]) {
                    openVariablePicker(i);
                } else if (v == argChecks[i]) {
                    // Checking row 4 of state code 4 shows a one-time tip dialog.
                    if (state.getStateCode() == 4 && i == 4 && argChecks[i].isChecked()) {
                        TipUtil.showTipDialog(this, 1, R.string.tip_bluetooth_le, 1);
                    }
                }
            }
        }
    }

    /**
     * Serializes the whole state under "scntxt", the same key onCreate reads from the launching
     * intent, then closes with RESULT_OK.
     */
    private void returnStateResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("scntxt", state.serialize(0).toBundle());
        setResult(RESULT_OK, returnIntent);

        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Listeners are stopped when leaving the screen so cell and sensor updates do not keep
        // arriving while it is not shown.
        if (state != null) {
            int stateCode = state.getStateCode();

            if (stateCode == 7) {
                setCellMonitoring(false);
            } else if (stateCode == 106) {
                setMagnetMonitoring(false);
            }
        }

        // Keeps the toggle consistent with the monitoring just stopped.
        grabButton.setChecked(false);
    }

    /**
     * Rebuilds row widgets from the state: index -1 redraws every row and the shared parts, any
     * other index redraws only that row. For example refreshFields(2) starts i at 2 with viewCount
     * 3, so only row 2 changes and the trailing-row hiding and condition refresh are skipped.
     */
    private void refreshFields(int index) {
        int stateCode = state.getStateCode();
        boolean compact = Settings.isCompact(appContext);

        ActionBar ab = getActionBar();

        ab.setSubtitle(state.getCustomName());

        invertCheckBox.setChecked(state.isInverted());

        // A single-row refresh skips rebinding the state and refocusing.
        boolean onlySpecifiedArg = index != -1;

        if (!onlySpecifiedArg) {
            bindState(this.state);

            View focusedView = findArgView(this.state);
            // When no argument view holds focus, focus goes to the helper's left-hand field.
            if (focusedView == null)
                permissionHelper.focusLhs();
        }

        // Rows from trueArgCount up to 6 are hidden after the loop during a full refresh.
        int trueArgCount = this.state.getArgCount();
        int viewCount = onlySpecifiedArg ? (index + 1) : trueArgCount;

        int i = onlySpecifiedArg ? index : 0;
        for (; i < viewCount; i++) {
            // Set to true when the row's text field gets the "optional" hint.
            boolean includeBlankToProvideFocus = false;
            // Every widget defaults to GONE; each argument type below turns on only the parts it
            // uses.
            int rowVis = View.VISIBLE;
            int labelVis = View.GONE;
            int valVis = View.GONE;
            int conditionVis = View.GONE;
            int fieldButVis = View.GONE;
            int textVis = View.GONE;
            int checkboxVis = View.GONE;
            int spinVis = View.GONE;
            int seekbarVis = View.GONE;

            if (i < trueArgCount) {
                rowVis = View.VISIBLE;

                labelVis = View.VISIBLE;
                argLabels[i].setText(state.getArgLabel(getResources(), i));

                int argType = state.getArgType(i);

                switch (argType) {
                    case 0:
                        // Integer argument: shown as a spinner when StateSpecs supplies options,
                        // as a seek bar when the parameter is editable, otherwise as a numeric
                        // text field.
                        IntArg ia = state.getIntArg(i);
                        boolean set = ia.isSet();

                        int currentValInt = 0;
                        // An unset special parameter starts at position 2 instead of 0; a set
                        // value always overrides this default.
                        if (!set && StateSpecs.isSpecialParam(stateCode, i))
                            currentValInt = 2;

                        if (set) currentValInt = ia.getValue();

                        String[] partnames = StateSpecs.getParamOptions(resources, stateCode, i);

                        if (partnames != null) {
                            textVis = View.GONE;
                            spinVis = View.VISIBLE;
                            valVis = View.GONE;
                            // The spinner's selected position is the stored int; saveFieldsToState
                            // reads it back with getSelectedItemPosition.
                            setupSpinner(i, partnames, currentValInt);
                        } else if (StateSpecs.isParamEditable(stateCode, i)) {
                            textVis = View.GONE;
                            labelVis = View.VISIBLE;
                            valVis = View.VISIBLE;
                            seekbarVis = View.VISIBLE;

                            // The seek bar range is 0 to StateSpecs.getParamInt, and its label
                            // shows the formatted value, not the raw position.
                            seekBars[i].setMax(StateSpecs.getParamInt(stateCode, i));
                            seekBars[i].setProgress(currentValInt);

                            argValues[i].setText(StateSpecs.formatParamValue(resources, stateCode, i, currentValInt));
                        } else {
                            argEdits[i].setLines(1);
                            // Plain numeric entry is limited to one line and 20 characters.
                            argEdits[i].setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

                            textVis = View.VISIBLE;
                            valVis = View.GONE;

                            ia = state.getIntArg(i);

                            if (ia.isSet()) {
                                // An unset value shows an empty field rather than 0, so it reads
                                // as not given.
                                CommonUtil.setText(argEdits[i], Integer.toString(ia.getValue()));
                            } else {
                                argEdits[i].setText("");
                            }

                            // Number-only input type; saveFieldsToState still accepts text with
                            // variables by storing it through setVariable.
                            CommonUtil.setInputType(argEdits[i], InputType.TYPE_CLASS_NUMBER);

                            // Non-flag numeric fields are optional and get the "optional" hint;
                            // flag fields are required by validateFields.
                            includeBlankToProvideFocus = !StateSpecs.isParamFlag(stateCode, i);
                        }
                        break;
                    case 1:
                        // String argument: the tag decides whether a picker button appears and
                        // what the field starts with.
                        String psTypeTag = StateSpecs.getParamString(stateCode, i);

                        String ps = state.getStringArg(i).getValue();

                        // Each tag listed here shows the field button, which pickForField maps to
                        // a matching picker.
                        if (psTypeTag.equals("cloc") ||
                                psTypeTag.equals("ctit") ||
                                psTypeTag.equals("ccal") ||
                                psTypeTag.equals("ssid") ||
                                psTypeTag.equals("mac") ||
                                psTypeTag.equals("btn") ||
                                psTypeTag.equals("bta") ||
                                psTypeTag.equals("btc") ||
                                psTypeTag.equals("p") ||
                                psTypeTag.equals("sms") ||
                                psTypeTag.equals("prof") ||
                                psTypeTag.equals("m") ||
                                psTypeTag.equals("sset")) {
                            fieldButVis = View.VISIBLE;
                        } else if (psTypeTag.equals("var") || psTypeTag.equals("uvar")) {
                            // An empty variable field is prefilled with "%" as a starting point.
                            if (ps.length() == 0) {
                                ps = "%";
                            }
                        }

                        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

                        // State code 7 shows the field button on every string row, matching the
                        // recent-cells branch in pickForField.
                        if (stateCode == 7)
                            fieldButVis = View.VISIBLE;

                        int kind = StateSpecs.getParamKind(stateCode, i);
                        // Kinds above 1 allow multi-line text.
                        if (kind > 1)
                            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

                        super.setFieldKind(i, kind);
                        textVis = View.VISIBLE;

                        CommonUtil.setText(argEdits[i], ps);
                        CommonUtil.setInputType(argEdits[i], inputType);

                        // Fields that StateSpecs.isParamOn reports are required, so only the
                        // others get the optional hint.
                        includeBlankToProvideFocus = !StateSpecs.isParamOn(stateCode, i);

                        // The cursor is placed after the restored text.
                        CommonUtil.setCursorAtEnd(argEdits[i]);
                        break;
                    case 3:
                        BoolArg ba = state.getBoolArg(i);
                        // An unset boolean shows as unchecked.
                        boolean checked = ba.isSet() && ba.getValue();
                        checkboxVis = View.VISIBLE;
                        argChecks[i].setChecked(checked);
                        break;
                    case 5:
                        valVis = View.VISIBLE;

                        // Plugin argument: shows the configured label and icon; the configuration
                        // itself comes back through onActivityResult.
                        PluginArg ai = state.getPluginArg(i);
                        argValues[i].setText(ai.getLabel());
                        ConditionStore.setIconText(argValues[i], ai.getIcon());

                        // Only row 0 of a plugin state gets the button that opens the condition
                        // editor.
                        if (StateSpecs.isPluginState(stateCode) && i == 0) {
                            conditionVis = View.VISIBLE;
                        }
                        break;
                    default:
                        Logger.warn("StateEdit", "refreshFields: bad arg type");
                        break;
                }
            }

            // textVis is only ever VISIBLE or GONE here, so every row's hint is set, and cleared
            // when it is not optional.
            if (textVis != View.INVISIBLE)
                argEdits[i].setHint(includeBlankToProvideFocus ? ResourceUtil.getString(this, R.string.word_optional) : "");

            // the variable button follows the text field unless in compact mode
            int varVis = compact ? View.GONE : textVis;

            // Special parameters get their row only on tablets; elsewhere the row is hidden.
            boolean offerFullConditionWorkflow = CommonUtil.isTablet() || !StateSpecs.isSpecialParam(stateCode, i);

            // Row 4 of state code 110 is always hidden.
            if (!offerFullConditionWorkflow || (stateCode == 110 && i == 4)) {
                rowVis = View.GONE;
            } else if (stateCode == 106 && i == 0) {
                // For state code 106 row 0 keeps its value area but loses its spinner and label.
                spinVis = View.GONE;
                labelVis = View.GONE;
            } else if (stateCode == 4 && (i == 3 || i == 4)) {
                // Without Bluetooth LE support the LE options of state code 4 are hidden and
                // preset: row 3 checked and row 4 unchecked, which also satisfies the at-least-one
                // check in validateFields.
                PackageManager pm = this.getPackageManager();
                if (!ServiceUtil.hasBluetoothLe(pm)) {
                    if (i == 3)
                        argChecks[i].setChecked(true);
                    else
                        argChecks[i].setChecked(false);
                    rowVis = View.GONE;
                }
            }

            // Plugin states show only row 0, their configuration row.
            if (StateSpecs.isPluginState(stateCode) && i != 0)
                rowVis = View.GONE;

            argLabels[i].setVisibility(labelVis);
            argValues[i].setVisibility(valVis);
            fieldButtons[i].setVisibility(fieldButVis);
            varButtons[i].setVisibility(varVis);
            argEdits[i].setVisibility(textVis);
            argChecks[i].setVisibility(checkboxVis);
            argSpinners[i].setVisibility(spinVis);
            seekBars[i].setVisibility(seekbarVis);
            // Plus and minus buttons share the seek bar's visibility, so they appear only on seek
            // bar rows.
            plusButtons[i].setVisibility(seekbarVis);
            minusButtons[i].setVisibility(seekbarVis);
            conditionButtons[i].setVisibility(conditionVis);

            argRows[i].setVisibility(rowVis);

            // Row hint and field binding are refreshed even when the row itself ends up hidden.
            updateFieldHint(i);
            bindField(i, state);
        }

        if (!onlySpecifiedArg) {
            // i continues from trueArgCount, so only rows past the state's arguments are hidden.
            for (; i < 7; i++)
                argRows[i].setVisibility(View.GONE);

            // The separator is visible only for state code 165, the code that also stores a
            // Condition in saveFieldsToState.
            setSeparatorVisible((stateCode == 165) ? View.VISIBLE : View.GONE);

            updateConditions();
            setSectionTitle(R.string.pl_conditions);
        }

        // The grab toggle is set up only for state codes 7 and 106, the two codes with a live
        // monitoring path.
        CommonUtil.setToggled(grabButton, stateCode == 7 || stateCode == 106);

        if (stateCode == 7) {
            // Reloads the cell lists from row 0's text so recordCell can tell known cells from new
            // ones.
            loadCellNamesFromField();
        }

        permissionHelper.updateForState(stateCode, 121);
    }

    @Override
    public void onHelperResult(HelperRequest closedDialog, HelperResponse resultBundle) {
        // Any helper dialog closing brings back the state type dialog, whatever its response.
        showEditDialog();
    }

    /**
     * Rebuilds the cell lists from row 0's text; every parsed cell gets a count of 0, keeping both
     * lists the same length for updateCellDisplay.
     */
    private void loadCellNamesFromField() {
        cellNames.clear();
        cellCounts.clear();

        TaskerState.parseCellList(CommonUtil.readText(argEdits[0]), cellNames);

        for (int i = 0; i < cellNames.size(); i++)
            cellCounts.add(0);
    }

    /**
     * Copies widget values into the state, row by row according to each argument type; plugin
     * arguments are skipped because onActivityResult already stored them.
     */
    private void saveFieldsToState() {
        int stateCode = state.getStateCode();
        state.setInverted(invertCheckBox.isChecked());

        if (stateCode == 165) {
            // Only state code 165 carries a Condition taken from the conditions editor.
            state.setCondition(getCondition());
        }

        for (int row = 0; row < state.getArgCount(); row++) {
            int argType = state.getArgType(row);
            switch (argType) {
                case 0:
                    int value = 0;
                    String text;
                    boolean isString = false;

                    String[] params = StateSpecs.getParamOptions(resources, stateCode, row);

                    // Spinner params store the selected position. Free text that is empty leaves
                    // 0. Text that ServiceUtil.containsVariables flags is stored as a variable, and
                    // the int value is then left untouched.
                    if (params != null) {
                        value = argSpinners[row].getSelectedItemPosition();
                    } else if (!StateSpecs.isParamEditable(stateCode, row)) {
                        text = CommonUtil.readText(argEdits[row]);

                        if (text.length() > 0) {
                            if (ServiceUtil.containsVariables(text)) {
                                isString = true;
                                state.getIntArg(row).setVariable(text);
                            } else
                                value = new Integer(text);
                        }
                    } else
                        value = seekBars[row].getProgress();

                    if (!isString)
                        state.setIntArg(row, value);

                    break;
                case 1:
                    // Bluetooth name fields are read straight from the EditText instead of through
                    // CommonUtil.readText.
                    if (StateSpecs.getParamString(state.getStateCode(), row).equals("btn"))
                        text = argEdits[row].getText().toString();
                    else
                        text = CommonUtil.readText(argEdits[row]);

                    if (row == 4 && stateCode == 5) {
                        // Removes whitespace around the first colon of row 4 for state code 5, for
                        // example "work : home" becomes "work:home".
                        text = text.replaceFirst("\\s*:\\s*", ":");
                    } else if (stateCode == 7) {
                        // Removes the " <" marker that updateCellDisplay appends to the serving
                        // cell, then trims, so "1234 / 5 <" is saved as "1234 / 5".
                        text = text.replace(" <", "");
                        text = text.trim();
                    }

                    state.setStringArg(row, text);
                    break;
                case 5: // handled elsewhere
                    break;
                case 3:
                    state.setBoolArg(row, argChecks[row].isChecked());
                    break;
                default:
                    Logger.warn("StateEdit", "saveFieldsToState: bad arg type");
            } // switch
        }
    }

    /**
     * Returns true only when every check passes; each failure shows an error and returns the error
     * helper's result right away, so only the first problem is reported.
     */
    private boolean validateFields() {
        int stateCode = state.getStateCode();

        if (!isInputValid())
            return false;

        // For state code 5, row 4 holds calendar specs: a leading "!" is dropped, then the text is
        // either one spec or several joined by "/", for example "a/b" becomes ["a", "b"].
        if (stateCode == 5) {
            String calendars = CommonUtil.readText(argEdits[4]);
            if (!TextUtils.isEmpty(calendars)) {
                if (calendars.charAt(0) == '!') {
                    calendars = calendars.substring(1);
                }

                String[] specs;
                if (PackageChecker.isCalendarSpec((calendars)))
                    specs = new String[]{calendars};
                else
                    specs = calendars.split(Pattern.quote("/"));

                for (int i = 0; i < specs.length; i++) {
                    String calSpec = specs[i].trim();

                    // Specs that ServiceUtil.containsVariables flags are skipped without a calendar
                    // lookup.
                    if (ServiceUtil.containsVariables(calSpec))
                        continue;

                    // Each spec needs a parsable calendar name, a known source, and a calendar
                    // from that source whose name PatternUtil.matches accepts.
                    String calName = PackageChecker.getCalendarName(calSpec);
                    int source = PackageChecker.getCalendarSource(calSpec);

                    Logger.info("StateEdit", "spec *" + i + "* trim *" + calSpec + "* calName *" + calName + "* source *" + source);

                    if (calName == null)
                        return CommonUtil.showError(this, R.string.err_bad_calendar_spec);

                    if (source == -1) {
                        String message = ResourceUtil.getString(this, R.string.err_unknown_calendar_source) + " " + calSpec;
                        return CommonUtil.showErrorMessage(this, message);
                    }

                    boolean foundIt = false;
                    for (String name : PackageChecker.getCalendarsBySource(getContentResolver(), source, true, false).keySet()) {
                        if (PatternUtil.matches(calName, name)) {
                            foundIt = true;
                            break;
                        }
                    }

                    if (!foundIt) {
                        String message = ResourceUtil.getString(this, R.string.err_unknown_calendar) + " " + calSpec;
                        return CommonUtil.showErrorMessage(this, message);
                    }
                }
            }
        }

        // State code 4 needs at least one of its two device-type checkboxes, rows 3 and 4.
        if (stateCode == 4 &&
                !argChecks[3].isChecked() &&
                !argChecks[4].isChecked()) {
            return CommonUtil.showError(this,
                    R.string.f_select_at_least_one_of,
                    ResourceUtil.getString(this, R.string.pl_standard_devices),
                    ResourceUtil.getString(this, R.string.pl_le_devices));
        }

        // State code 110 needs at least one of rows 0 to 3 checked.
        if (stateCode == 110 &&
                (
                        !argChecks[0].isChecked() &&
                                !argChecks[1].isChecked() &&
                                !argChecks[2].isChecked() &&
                                !argChecks[3].isChecked()
                )) {
            return CommonUtil.showError(this, R.string.err_must_make_selection);
        }

        // Per-row checks by argument type; fieldName is the row's label plus a space, used in the
        // error message.
        for (int i = 0; i < state.getArgCount(); i++) {
            String fieldName = CommonUtil.readText(argLabels[i]) + " ";
            TextView field = argEdits[i];

            int argType = state.getArgType(i);

            switch (argType) {
                case 0:
                    int val = 0;
                    if (StateSpecs.isParamEditable(stateCode, i)) {
                        val = seekBars[i].getProgress();
                    } else {
                        String[] options = StateSpecs.getParamOptions(resources, stateCode, i);

                        if (options == null) {
                            // An empty numeric field is an error only for flag parameters, which
                            // refreshFields shows without the optional hint.
                            if (field.length() == 0) {
                                if (StateSpecs.isParamFlag(stateCode, i)) {
                                    return CommonUtil.showError(this, R.string.f_zero_length_num, fieldName);
                                }
                            } else {
                                String s = CommonUtil.readText(field);
                                if (!ServiceUtil.containsVariables(s)) {
                                    // throws on a malformed number
                                    val = new Integer(s);
                                }
                            }
                        }
                    }
                    break;
                case 1:
                    String textFromUIField = CommonUtil.readText(field);

                    // An empty required string fails; for state code 7 a non-empty value must also
                    // parse as a cell list, with null passed because only the result is needed.
                    if (field.length() == 0) {
                        if (StateSpecs.isParamOn(stateCode, i)) {
                            return CommonUtil.showError(this, R.string.f_zero_length_string, fieldName);
                        }
                    } else if (stateCode == 7) {
                        if (!TaskerState.parseCellList(textFromUIField, null))
                            return CommonUtil.showError(this, R.string.f_invalid_cell_spec);
                    }

                    // Local variables are rejected in any string field.
                    if (StringUtil.hasLocalVars(textFromUIField))
                        return CommonUtil.showError(this, R.string.f_no_local_vars, fieldName);

                    break;
                case 5:
                    // A plugin row must already hold configuration data from the condition editor.
                    if (!state.getPluginArg(i).hasData())
                        return CommonUtil.showError(this, R.string.f_no_plugin_config_data);
                    break;
                case 3: // nothing to check
                    break;
                default:
                    Logger.warn("StateEdit", "validateFields: bad arg type");
            }
        }

        // For these codes a from/to pair of seek bars must not be reversed: rows 0 and 1 normally,
        // rows 1 and 2 for state code 106. For example from 5 and to 3 fails.
        if (stateCode == 140 ||
                stateCode == 145 ||
                stateCode == 103 ||
                stateCode == 104 ||
                stateCode == 106 ||
                stateCode == 185 ||
                stateCode == 180 ||
                stateCode == 182) {
            int lowerIndex = 0;
            int upperIndex = 1;
            if (stateCode == 106) {
                lowerIndex = 1;
                upperIndex = 2;
            }
            if (seekBars[lowerIndex].getProgress() > seekBars[upperIndex].getProgress())
                return CommonUtil.showError(this, R.string.err_from_more_than_to);
        }

        return true;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser) {
            bar.requestFocus();

            // Finds the row owning the bar and shows its formatted value, stopping at the first
            // match.
            for (int i = 0; i < 7; i++) {
                if (bar.equals(seekBars[i])) {
                    argValues[i].setText(
                            StateSpecs.formatParamValue(
                                    resources,
                                    state.getStateCode(), i, bar.getProgress()));

                    return;
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging a seek bar takes focus away from an editable argument field.
        View argView = findArgView(state);
        if (isEditable(argView))
            argView.clearFocus();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back tries to save; when saving fails or waits on a dialog the key is consumed,
                // keeping the activity open.
                consumed = !saveAndExit();
                break;
        }

        if (consumed)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    protected boolean isInputValid() {
        // Base-class field checks run only when needsValidation says so.
        if (needsValidation()) {
            return super.checkFields(true, false);
        } else return true;
    }

    /**
     * Returns true only when returnStateResult ran directly; a false return means validation
     * failed, a dialog will finish later, or a NullPointerException was caught and logged.
     */
    private boolean saveAndExit() {
        try {
            if (!validateFields())
                return false;

            saveFieldsToState();
            if (state != null) {
                // Codes 170 and 160 need location enabled; when it is off a dialog offers location
                // settings, where what == 0 opens settings with request code 2 and anything else
                // returns the state as is.
                if (state.getStateCode() == 170 &&
                        CommonUtil.isTablet() &&
                        "6.0".equals(Build.VERSION.RELEASE) &&
                        !LocationUtil.isLocationEnabled(this)) {

                    Handler messageHandler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            if (message.what == 0) {
                                // Request code 2 makes onActivityResult return the state once
                                // settings is closed, whatever was changed there.
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
                            } else returnStateResult();
                        }
                    };

                    TextInputDialog locDialog = TextInputDialog.createFromResources(
                            this,
                            messageHandler,
                            R.string.dt_need_location,
                            ResourceUtil.getString(this, R.string.dc_need_location),
                            R.string.button_label_ok,
                            R.string.button_label_no,
                            -1,
                            0);

                    locDialog.show(this);

                    return false;
                } else if ((state.getStateCode() == 170 || state.getStateCode() == 160) &&
                        (CommonUtil.getSdkInt() >= Build.VERSION_CODES.O_MR1 || SdkUtil.getTargetSdk(this) >= Build.VERSION_CODES.M) &&
                        !LocationUtil.isLocationEnabled(this)) {
                    Handler messageHandler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            if (message.what == 0) {
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2);
                            } else returnStateResult();
                        }
                    };

                    TextInputDialog locDialog = TextInputDialog.createFromResources(
                            this,
                            messageHandler,
                            R.string.dt_need_location,
                            ResourceUtil.getString(this, R.string.dc_need_location),
                            R.string.button_label_ok,
                            R.string.button_label_no,
                            -1,
                            0);

                    locDialog.show(this);

                    return false;
                } else if (state.getStateCode() == 4) {
                    BoolArg nonPairedArg = state.getBoolArg(5);
                    if (nonPairedArg != null && !nonPairedArg.getValue()) {
                        BluetoothAdapter ba = ServiceUtil.getBluetoothAdapter(this);

                        if (ba != null && ba.isEnabled()) {
                            boolean foundIt = false;

                            // Stops at the first bonded device the state matches.
                            for (BluetoothDevice device : ba.getBondedDevices()) {
                                if (state.matchesDevice(this, device)) {
                                    foundIt = true;
                                    break;
                                }
                            }

                            if (!foundIt) {
                                CommonUtil.showDialog(this, R.string.word_warning, R.string.dc_bt_no_matching_paired_device, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        returnStateResult();
                                    }
                                });

                                return false;
                            }
                        }
                    }
                }
            }

            returnStateResult();
            return true;
        } catch (NullPointerException e) {
            Logger.info("StateEdit", "saveAndExit: npe");
            return false;
        }
    }

    /**
     * Never returns null: a missing WifiManager or null scan list yields an empty list, which
     * pickWifiNetwork treats as no results.
     */
    private List<ScanResult> getWifiScanResults() {
        WifiManager wm = (WifiManager) CommonUtil.getSystemService(this, Context.WIFI_SERVICE, "StateEdit", "getWifiScanResults");

        List<ScanResult> scanResults;

        if (wm == null) {
            Logger.error("StateEdit", ResourceUtil.getString(this, R.string.err_no_wifi_manager));
            scanResults = null;
        } else
            scanResults = wm.getScanResults();

        if (scanResults == null) scanResults = new ArrayList<>();

        return scanResults;
    }

    /**
     * Row 4's text, passed to the calendar location and title queries in pickForField.
     */
    private String getCellSpecText() {
        return CommonUtil.readText(argEdits[4]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Contact results fill the row saved in pendingIndex; failure shows a notice.
        if (ContactHelper.isContactRequest(requestCode)) {
            boolean ok = ContactHelper.handleContactResult(requestCode, resultCode, data, getContentResolver(), argEdits[pendingIndex], ContactHelper.WHAT_NUMBER, false);

            if (!ok)
                CommonUtil.showNotice(this, R.string.f_cant_get_contact_data);
        } else if (requestCode == 2) {
            // Returning from location settings finishes with the already saved state.
            returnStateResult();
        } else if (requestCode == 1) { // condition
            // Condition results always belong to row 0, matching onClick.
            pendingIndex = 0;
            if (resultCode == RESULT_OK) {
                Bundle condBundle = ConditionStore.getResultBundle(data);
                if (condBundle != null) {
                    // Oversized plugin bundles are refused with an error and nothing is stored.
                    if (ConditionStore.isSizeAcceptable(condBundle)) {
                        state.setBundleArg(0, condBundle);

                        ConditionStore.store(this.state, this.state.getStateCode(), ConditionStore.ConditionKind.Condition);
                    } else {
                        CommonUtil.showError(this, R.string.f_plugin_data_too_large);

                        return;
                    }

                    // Row 0 shows the new plugin label, then rows 2 and 1 are redrawn one at a
                    // time.
                    refreshFields(pendingIndex);

                    refreshFields(2);
                    refreshFields(1);
                }
            } else if (resultCode == RESULT_CANCELED)
                Logger.info("StateEdit", "Cancelled");
            else
                Logger.info("StateEdit", "R: " + resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to the helper, which issued the requests.
        permissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Starts or stops cell listening; returns false only when starting and permission was not
     * granted, in which case the stop path runs instead. A missing TelephonyManager shows an error
     * but does not change the return value.
     */
    private boolean setCellMonitoring(boolean start) {
        boolean succeeded = true;

        if (start) {
            if (permissionHelper.requestPermission()) {
                succeeded = true;
            } else {
                start = false;
                succeeded = false;
            }

            // The notice is shown on every start attempt, whether or not permission was granted.
            CommonUtil.showNotice(this, R.string.warning_try_new_cell_near_mode);
        }

        TelephonyManager telephonyManager = (TelephonyManager) CommonUtil.getSystemService(this, Context.TELEPHONY_SERVICE, "StateEdit", "setCellMonitoring");

        if (telephonyManager == null)
            CommonUtil.showError(this, R.string.err_no_telephony_manager);
        else if (start) {
            // Only one listener may run; a second start is logged and ignored.
            if (phoneListener != null)
                Logger.error("StateEdit", "phone state monitor already started");
            else {
                phoneListener = PhoneStateListenerCommon.getInstance(this);
                if (phoneListener == null)
                    Logger.error("StateEdit", "no phone state listener");
                else {
                    // Known cells are loaded from row 0 before listening, and row 0 is then
                    // disabled because updateCellDisplay overwrites it on each update.
                    loadCellNamesFromField();

                    argEdits[0].setEnabled(false);
                    phoneListener.setHandler(new PhoneStateHandler(this));

                    int flags;
                    // New listener instances get cell-info updates, older ones cell-location
                    // updates; both also receive signal strengths.
                    if (PhoneStateListenerCommon.isNewInstance(phoneListener)) {
                        Logger.info("StateEdit", "is new instance, use cell info");
                        flags = PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
                    } else {
                        flags = PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
                    }

                    telephonyManager.listen(phoneListener, flags);

                    CommonUtil.clearBusy();

                    grabButton.setChecked(true);

                    PhoneListenerUtil.startListening(this, "StateEdit", false, false);
                }
            }
        } else {
            // Stopping re-enables row 0, removes every registration with LISTEN_NONE, and clears
            // the field so a later start is allowed.
            if (phoneListener != null) {
                argEdits[0].setEnabled(true);
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                phoneListener = null;

                PhoneListenerUtil.stopListening(this, "StateEdit");
            }
        }

        return succeeded;
    }

    private void setMagnetMonitoring(boolean monitor) {
        // The readout is hidden first and shown again only after the listener registers
        // successfully.
        argValues[0].setVisibility(View.GONE);
        magnetRows[0].setVisibility(View.GONE);

        SensorManager sensorManager = (SensorManager) CommonUtil.getSystemService(this, Context.SENSOR_SERVICE, "StateEdit", "setMagnetMonitoring");

        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (sensor == null)
                Logger.error("StateEdit", "no sensor");
            else {
                // Any earlier listener is unregistered before a new one is created, so at most one
                // is active.
                if (magnetListener != null) {
                    sensorManager.unregisterListener(magnetListener);
                    magnetListener = null;
                }

                if (monitor) {
                    magnetListener = new SensorEventListener() {
                        @Override
                        public void onSensorChanged(SensorEvent se) {
                            try {
                                // we assume we have a magnetic sensor
                                float x = se.values[0];
                                float y = se.values[1];
                                float z = se.values[2];

                                // Shows the sum of absolute axis values, not the vector length;
                                // for example x 3, y -4, z 5 gives 12.0.
                                float total = Math.abs(x) + Math.abs(y) + Math.abs(z);

                                argValues[0].setText(String.valueOf(total));
                            } catch (Exception e) {
                                Logger.error("StateEdit", "onSensorChanged (magnet)", e);
                            }
                        }

                        @Override
                        public void onAccuracyChanged(Sensor sensor, int i) {
                        }
                    };

                    // SENSOR_DELAY_GAME gives frequent updates; when registration fails the
                    // listener is dropped and the readout stays hidden.
                    if (sensorManager.registerListener(magnetListener,
                            sensor,
                            SensorManager.SENSOR_DELAY_GAME)) {
                        argValues[0].setVisibility(View.VISIBLE);
                        magnetRows[0].setVisibility(View.VISIBLE);
                    } else {
                        Logger.warn("StateEdit", "no magnetic sensor, or couldn't enable");
                        magnetListener = null;
                    }
                }
            }
        } else Logger.error("StateEdit", "no sensor manager");
    }

    /**
     * Records each filtered cell that has an ID with its signal, and schedules one refresh when
     * any new cell was added.
     */
    private void grabInfoCells() {

        List<?> cellInfo = AppFlags.cellFilter.filter(CellUtil.getCellInfoList(this));

        boolean updated = false;

        if (cellInfo == null) {
            Logger.info("StateEdit", "grabInfoCells: null info list");
        } else {
            Logger.info("StateEdit", "grabInfoCells: " + cellInfo.size() + " cells");
            for (Object ci : cellInfo) {
                String id = CellUtil.getCellId(ci);
                if (id != null) {
                    int signal = CellUtil.getCellSignal(ci);
                    Logger.info("StateEdit", "grabInfoCells: " + id + " ss " + signal);

                    if (recordCell(id, signal))
                        updated = true;
                }
            }
        }

        if (updated)
            CommonUtil.scheduleRefresh(this, 100, true);
    }

    /**
     * Picks the cell-info path when PhoneStateListenerCommon reports it is wanted and available,
     * otherwise reads neighbours and the serving cell; each step catches its own
     * NullPointerException so the display still updates.
     */
    private void updateCells() {
        Logger.info("StateEdit", "update cells: start");

        if (PhoneStateListenerCommon.wantAndHaveNewAPI(this)) {
            Logger.info("StateEdit", "updateCells: use new API");
            grabInfoCells();
        } else {
            Logger.info("StateEdit", "updateCells: use old API");

            try {
                grabNeighbourCells();
            } catch (NullPointerException npe) {
                Logger.error("StateEdit", "updateCells:grabNeighbour", npe);
            }

            try {
                grabCurrentCell();
            } catch (NullPointerException npe) {
                Logger.error("StateEdit", "updateCells:grabCurrent", npe);
            }
        }

        try {
            updateCellDisplay();
        } catch (NullPointerException npe) {
            Logger.error("StateEdit", "updateCells:updateDisplay", npe);
        }

        Logger.info("StateEdit", "update cells: done");
    }

    /**
     * Writes one line per cell as "id / signal", with " <" after the serving cell; cells A and B
     * with counts 0 and 12 and B serving give "A / 0" and "B / 12 <".
     */
    private void updateCellDisplay() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < cellNames.size(); i++) {
            String cell = cellNames.get(i);
            int power = cellCounts.get(i);

            if (i > 0) sb.append("\n");
            sb.append(cell);
            sb.append(" / ");
            sb.append(power);

            if (cell.equals(currentCellId))
                sb.append(" <");
        }

        CommonUtil.setText(argEdits[0], sb.toString());
    }

    /**
     * Updates the signal of a known cell and returns false, or appends a new cell and returns
     * true; callers use true to schedule a refresh.
     */
    private boolean recordCell(String cell, int power) {
        for (int i = 0; i < cellNames.size(); i++) {
            if (cellNames.get(i).equals(cell)) {
                cellCounts.set(i, power);
                return false;
            }
        }

        cellNames.add(cell);
        cellCounts.add(power);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // Home tries to save; a failed save leaves the activity open.
                saveAndExit();
                break;

            case 7777: {
                String url = buildHelpUrl("sh", state.getHelpAnchor());
                HTMLView.show(this, url, -1, HTMLView.Style.Inform);

                break;
            }
            case 8:
                showEditDialog();
                break;
            // Cancel closes without setting a result.
            case MI_CANCEL:
                finish();
                break;

            default:
                consumed = handleHelp(item, "help/sh_index.html", "activity_stateedit.html");
                break;
        }

        return consumed;
    }

    /**
     * Records the serving cell with the last signal strength from the handler, then remembers its
     * ID for the display marker.
     */
    private void grabCurrentCell() {
        Object cellLocation = CellUtil.getCurrentCell(this);

        if (cellLocation == null) {
            Logger.info("StateEdit", "grabCurrentCell: null cur cell location");
        } else {

            String cell = CellUtil.getCellId(cellLocation);
            if (cell == null) {
                Logger.error("StateEdit", "grabCurrentCell: unknown cell ID");
            } else {
                Logger.info("StateEdit", "grabCurrentCell: " + cell + ": " + signalStrength);

                if (recordCell(cell, signalStrength))
                    CommonUtil.scheduleRefresh(this, 100, true);

                currentCellId = cell;
            }
        }
    }

    private void grabNeighbourCells() {
        // The manager is not null-checked here; a null manager throws, and updateCells catches it.
        TelephonyManager telephonyManager = (TelephonyManager) CommonUtil.getSystemService(this, Context.TELEPHONY_SERVICE, "StateEdit", "grabNeighbourCells");

        Logger.info("StateEdit", "grabNeighbourCells");
        List<NeighboringCellInfo> neighbourCells = telephonyManager.getNeighboringCellInfo();
        boolean update = false;
        if (!CommonUtil.isEmpty(neighbourCells)) {
            for (NeighboringCellInfo info : neighbourCells) {
                String cell = CellUtil.getCellId(info);

                if (cell != null) {
                    Logger.info("StateEdit", "grabNeighbourCells: " + cell);

                    int power = CellUtil.getCellSignal(info);

                    if (recordCell(cell, power))
                        update = true;
                }
            }
        }

        if (update)
            CommonUtil.scheduleRefresh(this, 100, true);
    }

    /**
     * An empty list only shows the warning; otherwise the chosen text goes into the row in
     * pendingIndex.
     */
    private void pickFromList(final int titleId, List<String> list, final int warningStringId) {
        if (list.size() == 0)
            CommonUtil.showNotice(this, warningStringId);
        else {
            ListDialog.create(this,
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 1) {
                                Bundle bundle = msg.getData();
                                String text = bundle.getString("text");

                                if (titleId == R.string.dialog_title_calendar_cal) {
                                    EditText edit = argEdits[pendingIndex];

                                    // Calendar picks are added rather than replacing, joined with
                                    // "/" as validateFields splits them.
                                    if (edit.length() > 0) edit.append("/");
                                    edit.append(text.replace("/+", "+"));
                                } else
                                    CommonUtil.setText(argEdits[pendingIndex], text);
                            }
                        }
                    },
                    titleId).withItems(list).build().show(this);
        }
    }

    private void pickWifiNetwork(final int titleId) {
        List<ScanResult> sr = getWifiScanResults();

        // An empty scan also requests permission through the helper before showing the notice.
        if (sr.size() == 0) {
            permissionHelper.requestPermission();

            CommonUtil.showNotice(this, R.string.message_no_wifi_scan_results);
        } else {
            String[] m = new String[sr.size()];

            for (int i = 0; i < sr.size(); i++) {
                ScanResult r = sr.get(i);

                String ssid = r.SSID;
                String mac = r.BSSID;
                int frequency = r.frequency;
                String capabilities = r.capabilities;
                // Scales the raw level into 10 buckets, 0 to 9.
                int scanLevel = WifiManager.calculateSignalLevel(r.level, 10);
                String signal = "Signal: " + scanLevel;

                m[i] = ssid + "\nMac: " + mac + "\nFrequency: " + frequency + "\nCap: " + capabilities + "\n" + signal;
            }

            final List<ScanResult> finalScanResults = sr;

            ListDialog.create(this,
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 1) {
                                Bundle bundle = msg.getData();
                                // The chosen index maps back into the same scan list, so the BSSID
                                // or SSID comes from the selected network rather than from the
                                // multi-line display text.
                                int i = bundle.getInt("index");
                                if (finalScanResults.size() > 0) {
                                    String type = (titleId == R.string.dialog_title_wifi_mac) ? "mac" : "ssid";

                                    ScanResult r = finalScanResults.get(i);

                                    String fields = type.equals("mac") ? r.BSSID : r.SSID;

                                    CommonUtil.setText(
                                            argEdits[pendingIndex],
                                            fields);
                                }
                            }
                        }
                    },
                    titleId).withItemArray(m).show(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops references held by the activity once it is destroyed.
        phoneListener = null;
        magnetListener = null;
        grabButton = null;
        invertCheckBox = null;
        cellNames = null;
        cellCounts = null;
        state = null;
    }

    private void pickBluetoothDevice(final int titleId) {
        // The display list is built with both flags true; on selection a list with one flag turned
        // off is fetched again and indexed by the same position, and the bounds check covers a
        // shorter list.
        String[] deviceList = ServiceUtil.getBondedDeviceNames(true, true);
        if (deviceList.length == 0) {
            CommonUtil.showNotice(this, R.string.message_no_bonded_bt_devices);
        } else {
            ListDialog.create(this,
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 1) {
                                Bundle bundle = msg.getData();
                                int i = bundle.getInt("index");

                                if (titleId == R.string.dialog_title_bt_address) {
                                    String[] addressList = ServiceUtil.getBondedDeviceNames(false, true);
                                    if (i < addressList.length)
                                        CommonUtil.setText(argEdits[pendingIndex], addressList[i]);
                                } else if (titleId == R.string.dialog_title_bt_name) {
                                    String[] nameList = ServiceUtil.getBondedDeviceNames(true, false);
                                    if (i < nameList.length)
                                        CommonUtil.setText(argEdits[pendingIndex], nameList[i]);
                                }
                            }
                        }
                    },
                    titleId).withItemArray(deviceList).show(this);
        }
    }

    private void pickBluetoothClass() {
        // Puts the chosen device class name into the row in pendingIndex.
        ListDialog.create(this,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            Bundle bundle = msg.getData();
                            String text = bundle.getString("text");

                            CommonUtil.setText(argEdits[pendingIndex], text);
                        }
                    }
                },
                R.string.pl_major_device_class).withItemArray(ServiceUtil.getBluetoothClassNames(getResources())).show(this);
    }

    private void pickRecentCells() {
        List<String> recentCells = MonitorService.getRecentCells();

        if (recentCells.size() == 0) {
            CommonUtil.showNotice(this, R.string.f_no_recent_cells);
        } else {
            List<Integer> icons = new ArrayList<>();
            for (String s : recentCells) {
                // Each recent-cell entry's second whitespace-separated token is the cell ID; the
                // accept icon marks IDs already in cellNames.
                String id = s.split("\\s+")[1];
                int attr = cellNames.contains(id) ? R.attr.iconAccept : R.attr.iconCancel;
                icons.add(ThemeUtil.getThemeAttr(this, attr));
            }

            ListDialog.create(this,
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == 1) {
                                Bundle bundle = msg.getData();
                                String cellDetail = bundle.getString("text");

                                String[] parts = cellDetail.split(" ");

                                // Row 1 gets the chosen ID appended on a new line; any other row
                                // reloads the cell list, adds the ID with signal 0 and redraws row
                                // 0.
                                if (pendingIndex == 1) {
                                    argEdits[pendingIndex].append("\n" + parts[1]);
                                } else {
                                    loadCellNamesFromField();
                                    recordCell(parts[1], 0);
                                    updateCellDisplay();
                                }

                            }
                        }
                    }, R.string.dt_recent_cell_ids).withIconItems(getResources(), recentCells, icons).show(this);
        }
    }

    /**
     * The form is hidden while the type dialog is open; activeDialog tracks it until it closes.
     */
    private void showEditDialog() {
        final View contentView = findViewById(R.id.content_scroller);
        final StateTypeDialog dialog = new StateTypeDialog(this);
        if (state != null) dialog.setType(state.getStateCode());

        dialog.setEditable(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                contentView.setVisibility(View.VISIBLE);
                applyStateType(dialog.getSelectedType());

                activeDialog = null;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Cancelling before any state exists leaves nothing to edit, so the activity
                // closes.
                if (state == null) finish();
                else contentView.setVisibility(View.VISIBLE);

                activeDialog = null;
            }
        });

        contentView.setVisibility(View.INVISIBLE);
        dialog.show();

        activeDialog = dialog;
    }

    /**
     * Creates the state or resets the existing one to the new code and redraws all rows; -1 only
     * resets the selection.
     */
    private void applyStateType(int newState) {
        if (newState != -1) {
            com.fenvolia.taskerm.util.TypeSelectionUtil.onTypeSelected(this, newState);

            if (state == null)
                state = new TaskerState(newState);
            else
                state.resetToCode(newState);

            // The menu is rebuilt because the detailed help item depends on the state's help
            // anchor.
            invalidateOptionsMenu();

            if (newState == 5) {
                TipUtil.showTip(this, R.string.tip_calendar_entry_values);
            } else if (newState == 165) {
                // State code 165 starts with an empty Condition, matching the condition that
                // saveFieldsToState stores for that code.
                state.setCondition(new Condition(new ConditionData()));
            }

            refreshFields(-1);
        }

        resetSelection();
    }

    /**
     * Forwards phone listener messages to the activity through a weak reference, so pending
     * messages do not keep a destroyed activity alive.
     */
    private static class PhoneStateHandler extends Handler {
        WeakReference<StateEdit> edit;

        PhoneStateHandler(StateEdit edit) {
            this.edit = new WeakReference<>(edit);
        }

        @Override
        public void handleMessage(Message msg) {
            StateEdit edit = this.edit.get();
            if (edit == null)
                Logger.error("StateEdit", "phoneStateHandler: handleMessage: no activity");
            else {
                // what 0 carries a signal strength in arg1, and 1 and 3 only trigger a refresh;
                // other values are ignored.
                switch (msg.what) {
                    case 0:
                        Logger.info("StateEdit", "--- listener sent ss");

                        edit.signalStrength = msg.arg1;
                        edit.updateCells();
                        break;
                    case 1:
                        Logger.info("StateEdit", "--- listener sent loc");
                        edit.updateCells();
                        break;
                    case 3:
                        Logger.info("StateEdit", "--- listener sent info");
                        edit.updateCells();
                        break;
                }
            }
        }
    }
}

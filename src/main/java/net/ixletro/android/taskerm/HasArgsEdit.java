package net.ixletro.android.taskerm;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Base of the editors whose screen is a list of arg rows (ListItemEdit, StateEdit, KidConfig).
 * Each row is the layout arg_row inflated into arg_container, and the arrays below hold its views
 * by arg number. Some arrays go by two or three names: argChecks is argCheckBoxes, argValues is
 * argTexts, fieldButtons and argActionButtons are argButtons, argIconButtons is argImages.
 */
public abstract class HasArgsEdit extends MyActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /** Slots in each array; ListItemEdit's click handler looks at all of them. */
    protected static final int MAX_ARGS = 15;

    protected static final int MI_CANCEL = 6;
    protected static final int MI_HELP_SCREEN = 9;
    protected static final int MI_HELP_INDEX = 10;

    protected final View[] argRows = new View[MAX_ARGS];
    protected final TextView[] argLabels = new TextView[MAX_ARGS];
    protected final EditText[] argEdits = new EditText[MAX_ARGS];
    protected final TextView[] argTexts = new TextView[MAX_ARGS];
    protected final TextView[] argValues = argTexts;
    protected final ImageButton[] argImages = new ImageButton[MAX_ARGS];
    protected final ImageButton[] argIconButtons = argImages;
    protected final ToggleButton[] argToggles = new ToggleButton[MAX_ARGS];
    protected final ImageButton[] argButtons = new ImageButton[MAX_ARGS];
    protected final ImageButton[] fieldButtons = argButtons;
    protected final ImageButton[] argActionButtons = argButtons;
    protected final CheckBox[] argCheckBoxes = new CheckBox[MAX_ARGS];
    protected final CheckBox[] argChecks = argCheckBoxes;
    protected final Spinner[] argSpinners = new Spinner[MAX_ARGS];
    protected final SeekBar[] seekBars = new SeekBar[MAX_ARGS];
    protected final ImageButton[] plusButtons = new ImageButton[MAX_ARGS];
    protected final ImageButton[] minusButtons = new ImageButton[MAX_ARGS];
    protected final ImageButton[] varButtons = new ImageButton[MAX_ARGS];
    protected final ImageButton[] conditionButtons = new ImageButton[MAX_ARGS];
    protected final View[] magnetRows = new View[MAX_ARGS];

    /** The layout's button_dynamic_var, or null when it has none. */
    protected View dynamicVarButton;
    protected Context appContext;
    protected Resources resources;
    /** A dialog the editor has open; dismissed when the screen goes. */
    protected Dialog activeDialog;
    /** The row a picker that reports later writes into. */
    protected int pendingIndex;
    /** Picks StateEdit's other row flags; nothing sets it yet. */
    protected boolean useAltLimit;

    private int argCount;
    private Object boundItem;
    private MyScrollView scroller;

    // the layout's condition section (StateEdit's), else null
    private View conditionSection;
    private EditText conditionLhs;
    private Spinner conditionOp;
    private EditText conditionRhs;

    /**
     * Sets the content view and finds the views the editors share.
     */
    protected void onCreateWithLayout(Bundle savedInstanceState, int layoutRes) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);

        appContext = getApplicationContext();
        resources = getResources();
        // the rows name and open plugins (ListItemEdit's action, StateEdit's plugin state)
        ConditionStore.refresh(this);
        scroller = (MyScrollView) findViewById(R.id.content_scroller);

        conditionSection = findViewById(R.id.condition_section);
        conditionLhs = (EditText) findViewById(R.id.lhs);
        conditionOp = (Spinner) findViewById(R.id.condition_op);
        conditionRhs = (EditText) findViewById(R.id.rhs);

        dynamicVarButton = findViewById(R.id.button_dynamic_var);
        if (dynamicVarButton != null)
            dynamicVarButton.setOnClickListener(this);

        // every editor saves on home
        ActionBar ab = getActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Adds count rows to arg_container. Every row holds every kind of view, so the callers' flags
     * pick nothing. The rows keep no view state of their own: each editor saves what it edits.
     */
    protected void createArgViews(int count, int flags) {
        ViewGroup container = (ViewGroup) findViewById(R.id.arg_container);
        LayoutInflater inflater = getLayoutInflater();

        argCount = count;

        for (int i = 0; i < count; i++) {
            View row = inflater.inflate(R.layout.arg_row, container, false);
            row.setSaveFromParentEnabled(false);

            argRows[i] = row;
            argLabels[i] = (TextView) row.findViewById(R.id.arg_label);
            argEdits[i] = (EditText) row.findViewById(R.id.arg_edit);
            argTexts[i] = (TextView) row.findViewById(R.id.arg_value);
            argImages[i] = (ImageButton) row.findViewById(R.id.arg_icon);
            argToggles[i] = (ToggleButton) row.findViewById(R.id.arg_toggle);
            argButtons[i] = (ImageButton) row.findViewById(R.id.arg_button);
            argCheckBoxes[i] = (CheckBox) row.findViewById(R.id.arg_checkbox);
            argSpinners[i] = (Spinner) row.findViewById(R.id.arg_spinner);
            seekBars[i] = (SeekBar) row.findViewById(R.id.arg_seekbar);
            plusButtons[i] = (ImageButton) row.findViewById(R.id.arg_plus);
            minusButtons[i] = (ImageButton) row.findViewById(R.id.arg_minus);
            varButtons[i] = (ImageButton) row.findViewById(R.id.arg_var_button);
            conditionButtons[i] = (ImageButton) row.findViewById(R.id.arg_condition_button);
            magnetRows[i] = row.findViewById(R.id.arg_magnet_row);

            container.addView(row);
            initArgRow(i);
        }
    }

    /** Sends the clicks and seek bar moves of row index to the editor. */
    protected void initArgRow(int index) {
        View[] clickables = {argButtons[index], argImages[index], argCheckBoxes[index], varButtons[index],
                conditionButtons[index], plusButtons[index], minusButtons[index]};
        for (View v : clickables)
            v.setOnClickListener(this);

        seekBars[index].setOnSeekBarChangeListener(this);
    }

    /** Empties every edit box and unticks every check box. */
    protected void clearFields() {
        for (int i = 0; i < argCount; i++) {
            argEdits[i].setText("");
            argCheckBoxes[i].setChecked(false);
        }
    }

    protected void setFieldsVisible(boolean visible) {
        for (int i = 0; i < argCount; i++)
            argRows[i].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows icon, scaled, in row index's image: an icon of this app is its drawable of that name,
     * any other value an image file. False when it can't be shown; the row's text then names it.
     */
    protected boolean setArgIcon(int index, ActionArgs icon, float scale) {
        Drawable d = null;
        if (!icon.isEmpty()) {
            int id = icon.getName() == null ? resources.getIdentifier(icon.getValue(), "drawable", getPackageName()) : 0;
            d = id != 0 ? getDrawable(id) : Drawable.createFromPath(icon.getValue());
        }

        argImages[index].setImageDrawable(d);
        argImages[index].setScaleX(scale);
        argImages[index].setScaleY(scale);
        argTexts[index].setText(icon.getDisplay());
        return d != null || icon.isEmpty();
    }

    protected void setupSpinner(int index, String[] options, int selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        argSpinners[index].setAdapter(adapter);
        argSpinners[index].setSelection(selected);
    }

    /**
     * The edit box of row index grows to several lines for the text kinds above 1, which
     * refreshFields also makes multi-line.
     */
    protected void setFieldKind(int index, int kind) {
        argEdits[index].setMinLines(kind > 1 ? 2 : 1);
    }

    /** A hidden edit box keeps no hint. */
    protected void updateFieldHint(int index) {
        if (argEdits[index].getVisibility() != View.VISIBLE)
            argEdits[index].setHint("");
    }

    /**
     * The condition section tests one variable: its two boxes are titled lhsRes and rhsRes, and
     * withOperator offers the operators between them.
     */
    protected void setTitles(boolean withOperator, int lhsRes, int rhsRes) {
        conditionLhs.setHint(lhsRes);
        conditionRhs.setHint(rhsRes);

        PatternMatch.Operator[] ops = PatternMatch.Operator.values();
        String[] symbols = new String[ops.length];
        for (int i = 0; i < ops.length; i++)
            symbols[i] = ops[i].getSymbol();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, symbols);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conditionOp.setAdapter(adapter);
        conditionOp.setVisibility(withOperator ? View.VISIBLE : View.GONE);
    }

    protected void setSectionTitle(int titleRes) {
        ((TextView) findViewById(R.id.condition_title)).setText(titleRes);
    }

    /** Shows or hides the condition section, with the line that parts it from the rows. */
    protected void setSeparatorVisible(int visibility) {
        conditionSection.setVisibility(visibility);
    }

    /** Shows the first test of the bound state's condition; empty boxes when it has none. */
    protected void updateConditions() {
        Condition condition = boundItem instanceof TaskerState ? ((TaskerState) boundItem).getCondition() : null;
        ConditionItem item = (condition == null || condition.getData().getItems().isEmpty()) ? null : condition.getData().getItems().get(0);

        conditionLhs.setText(item == null ? "" : item.lhs);
        conditionOp.setSelection(item == null ? 0 : item.getOperator().ordinal());
        conditionRhs.setText(item == null ? "" : item.rhs);
    }

    /** The condition section's test. */
    protected Condition getCondition() {
        PatternMatch.Operator op = PatternMatch.Operator.values()[Math.max(conditionOp.getSelectedItemPosition(), 0)];
        return new Condition(new ConditionItem(op, CommonUtil.readText(conditionLhs), CommonUtil.readText(conditionRhs)));
    }

    /** Whether checkFields has a shown condition section to check. */
    protected boolean needsValidation() {
        return conditionSection != null && conditionSection.getVisibility() == View.VISIBLE;
    }

    /**
     * Refuses, with a message, an empty left side when lhsRequired or an empty right side when
     * rhsRequired.
     */
    protected boolean checkFields(boolean lhsRequired, boolean rhsRequired) {
        if (lhsRequired && conditionLhs.length() == 0)
            return CommonUtil.showError(this, R.string.f_zero_length_string, conditionLhs.getHint());
        if (rhsRequired && conditionRhs.length() == 0)
            return CommonUtil.showError(this, R.string.f_zero_length_string, conditionRhs.getHint());
        return true;
    }

    /**
     * defs rows of six: type, label, arg name, -, -, help text (-1 for none). A click on a row's
     * label shows its help.
     */
    protected static void setupArgs(HasArgsEdit editor, ArgKeys defs) {
        for (int i = 0; i < defs.size(); i++) {
            int label = defs.getLabelRes(i), help = defs.getInt(i, 5);
            if (help != -1)
                editor.argLabels[i].setOnClickListener(v -> CommonUtil.showDialog(editor, label, help));
        }
    }

    /** The rows now edit item; none is bound to it until bindField. */
    protected void bindState(Object item) {
        boundItem = item;
        for (int i = 0; i < argCount; i++)
            argRows[i].setTag(null);
    }

    protected void bindField(int index, Object item) {
        argRows[index].setTag(item);
    }

    /** The focused view, when it is in a row bound to item; else null. */
    protected View findArgView(Object item) {
        View focused = getWindow().getDecorView().findFocus();

        if (focused == null || item == null || item != boundItem)
            return null;

        for (int i = 0; i < argCount; i++) {
            if (argRows[i].getTag() == item) {
                for (ViewParent p = focused.getParent(); p != null; p = p.getParent()) {
                    if (p == argRows[i])
                        return focused;
                }
            }
        }

        return null;
    }

    protected boolean isEditable(View view) {
        return view instanceof EditText && view.isEnabled();
    }

    /** True when v is one of the base's own buttons (the dynamic variable button). */
    protected boolean handleClick(View v, Object item) {
        return v != null && v == dynamicVarButton;
    }

    /** The title of the text editor. */
    protected int getTextResource() {
        return R.string.dt_edit_text;
    }

    /** Edits the focused box's text in a dialog; OK sends handler message 1 with the "text". */
    protected void showTextEditor(Handler handler, int titleRes) {
        View focused = getWindow().getDecorView().findFocus();
        EditText edit = new EditText(this);
        if (focused instanceof EditText)
            edit.setText(((EditText) focused).getText());

        activeDialog = new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    Message msg = handler.obtainMessage(1);
                    Bundle data = new Bundle();
                    data.putString("text", edit.getText().toString());
                    msg.setData(data);
                    handler.sendMessage(msg);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The name of a profile, typed in the text editor, goes into row index's box. */
    protected void showProfilePicker(int index, boolean focus) {
        if (focus)
            argEdits[index].requestFocus();

        showTextEditor(new Handler(Looper.getMainLooper(), msg -> {
            argEdits[index].setText(msg.getData().getString("text"));
            return true;
        }), R.string.pl_name);
    }

    /**
     * Lists the stored variables, those item (a state) uses (the local ones too unless
     * globalsOnly) and extra (may be null); the pick goes into the focused box at its cursor.
     */
    protected void openVariableDialog(int titleRes, boolean globalsOnly, Object item, List<String> extra) {
        View focused = getWindow().getDecorView().findFocus();
        EditText target = focused instanceof EditText ? (EditText) focused : null;

        TreeSet<String> names = new TreeSet<>(VarUtil.getNames(this));
        if (item instanceof TaskerState)
            ServiceUtil.collectVariables((TaskerState) item, names, !globalsOnly, true);
        if (extra != null)
            names.addAll(extra);

        if (names.isEmpty()) {
            CommonUtil.showNotice(this, R.string.message_no_variables);
            return;
        }

        activeDialog = ListDialog.create(this, new Handler(Looper.getMainLooper(), msg -> {
            if (target != null)
                target.getText().insert(Math.max(target.getSelectionStart(), 0), msg.getData().getString("text"));
            return true;
        }), titleRes).withItems(new ArrayList<>(names)).show(this);
    }

    /**
     * The button of a number row offers the Android API levels from 21 to the device's; the pick
     * goes into the row's field.
     */
    protected void handleArgButton(int index) {
        String[] levels = new String[Build.VERSION.SDK_INT - AppConfig.MIN_SDK + 1];
        for (int i = 0; i < levels.length; i++)
            levels[i] = String.valueOf(AppConfig.MIN_SDK + i);

        SelectionDialog.create(this, new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 1)
                argEdits[index].setText(msg.getData().getString("text"));
            return true;
        }), R.string.dt_android_version).setItems(levels, levels).show(this);
    }

    /** Drops the focus and scrolls back to the first row. */
    protected void resetSelection() {
        View focused = getWindow().getDecorView().findFocus();
        if (focused != null)
            focused.clearFocus();

        if (scroller != null)
            scroller.scrollTo(0, 0);
    }

    protected void setScroller(MyScrollView scroller) {
        this.scroller = scroller;
    }

    /**
     * Adds the cancel item (6, closes without a result) and the help items: this screen's, and
     * the index's unless indexRes is -1.
     */
    protected boolean createHelpMenu(Menu menu, int screenRes, int indexRes) {
        menu.add(0, MI_CANCEL, 0, R.string.ml_cancel_edit);
        menu.add(0, MI_HELP_SCREEN, 0, screenRes);
        if (indexRes != -1)
            menu.add(0, MI_HELP_INDEX, 0, indexRes);
        return true;
    }

    /** The help pages, packed with the app. */
    private static final String HELP_BASE = "file:///android_asset/";

    /** The place of anchor in the help index of prefix ("sh" for states). */
    protected String buildHelpUrl(String prefix, String anchor) {
        return HELP_BASE + "help/" + prefix + "_index.html#" + anchor;
    }

    /**
     * Cancel (6) closes without a result; the help items show a page of the app's assets: this
     * screen's, help/screenFile, and the index, indexFile. False for other items.
     */
    protected boolean handleHelp(MenuItem item, String indexFile, String screenFile) {
        switch (item.getItemId()) {
            case MI_CANCEL:
                finish();
                return true;
            case MI_HELP_SCREEN:
                showHelpPage("help/" + screenFile);
                return true;
            case MI_HELP_INDEX:
                showHelpPage(indexFile);
                return true;
            default:
                return false;
        }
    }

    private void showHelpPage(String path) {
        activeDialog = HTMLView.show(this, HELP_BASE + path, -1, HTMLView.Style.Inform);
    }

    /**
     * A shown text or number field (type 1 or 0) whose arg name makes it required must not be
     * empty: the first empty one's error is shown and false returned.
     */
    protected static boolean validateArgs(HasArgsEdit editor, ArgKeys defs) {
        for (int i = 0; i < defs.size(); i++) {
            if (defs.getType(i) > 1 || editor.argRows[i].getVisibility() != View.VISIBLE
                    || !ArgTypes.isRequired(defs.getKey(i)) || editor.argEdits[i].length() > 0)
                continue;
            CommonUtil.showError(editor, R.string.f_zero_length_string, ResourceUtil.getString(editor, defs.getLabelRes(i)));
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        if (activeDialog != null && activeDialog.isShowing())
            activeDialog.dismiss();
        activeDialog = null;

        super.onDestroy();
    }
}

package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvolia.taskerm.helper.EditHelperHost;
import com.fenvolia.taskerm.helper.edit.ActionEditHelper;
import com.fenvolia.taskerm.util.PermissionRequest;
import com.fenvolia.taskerm.util.PermissionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The action editor: offers the catalogue's actions by name and keeps the action it was given
 * ("aci", or a new one of "actioncode" when that is not -1). Picking another action replaces it
 * and returns at once; back returns the kept one. The result packs the action under "actisss";
 * with no action there is none. The callers' "raf" and "noa" ask for no restriction and one
 * action, which is what this editor does. Above the list, the kept action's text args, if any, are
 * fields; ActionEditHelper gives the fields its action's helper handles a button (Send SMS: the
 * SIM card).
 */
public class ActionEdit extends MyActivity implements AdapterView.OnItemClickListener, EditHelperHost {
    /** Which actions are offered; None offers them all. */
    public enum Restriction { None }

    private final List<Integer> codes = ActionTable.getCodes();
    private TaskAction action;
    private final ActionEditHelper helper = new ActionEditHelper(this);
    /** The kept action's text fields by arg number; null for the other args. */
    private EditText[] argEdits = new EditText[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = savedInstanceState != null ? savedInstanceState.getBundle("aci") : getIntent().getBundleExtra("aci");
        int code = getIntent().getIntExtra("actioncode", -1);
        if (b != null)
            action = new TaskAction(new ParamReader(b));
        else if (code != -1 && savedInstanceState == null)
            action = new TaskAction(code);

        Collections.sort(codes, (x, y) -> ActionTable.nameOf(x).compareToIgnoreCase(ActionTable.nameOf(y)));
        List<String> names = new ArrayList<String>();
        for (int c : codes)
            names.add(ActionTable.nameOf(c));

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        if (action != null)
            list.setItemChecked(codes.indexOf(action.getCode()), true);
        list.setOnItemClickListener(this);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        if (action != null)
            addArgFields(content);
        if (content.getChildCount() == 0) {
            setContentView(list);
        } else {
            content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            setContentView(content);
        }
    }

    private void addArgFields(LinearLayout content) {
        helper.selectAction(action.getCode());
        argEdits = new EditText[action.getArgCount()];
        for (int i = 0; i < argEdits.length; i++) {
            if (action.getArgType(i) != 1)
                continue;
            String label = helper.getLabelAt(i);
            TextView labelView = new TextView(this);
            labelView.setText(label != null ? label : ActionTable.getArgLabel(getResources(), action.getCode(), i));
            argEdits[i] = new EditText(this);
            argEdits[i].setText(action.getStringArg(i).getValue());
            LinearLayout row = new LinearLayout(this);
            row.addView(argEdits[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (helper.isEnabledAt(i)) {
                final int index = i;
                ImageButton button = new ImageButton(this);
                button.setImageResource(android.R.drawable.ic_menu_search);
                button.setOnClickListener(v -> helper.passArgs(new com.fenvolia.taskerm.helper.edit.ActionArgs(index)));
                row.addView(button);
            }
            content.addView(labelView);
            content.addView(row);
        }
    }

    public EditText[] getArgEdits() {
        return argEdits;
    }

    private void saveArgFields() {
        for (int i = 0; i < argEdits.length; i++)
            if (argEdits[i] != null)
                action.setStringArg(i, argEdits[i].getText().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.onResume();
    }

    @Override
    protected void onPause() {
        helper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        helper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!helper.handlePermissionResult(requestCode, permissions, grantResults))
            helper.handlePermissions(new PermissionRequest(this, requestCode, permissions), new PermissionResult(grantResults));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveArgFields();
        if (action != null)
            outState.putBundle("aci", action.serialize(0).toBundle());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int code = codes.get(position);
        if (action == null || action.getCode() != code) {
            action = new TaskAction(code);
            argEdits = new EditText[0];
        }
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        saveArgFields();
        if (action != null)
            setResult(Activity.RESULT_OK, new Intent().putExtra("actisss", action.serialize(0).toBundle()));
        finish();
    }
}

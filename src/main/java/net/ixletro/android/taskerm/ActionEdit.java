package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The action editor: offers the catalogue's actions by name and keeps the action it was given
 * ("aci", or a new one of "actioncode" when that is not -1). Picking another action replaces it
 * and returns at once; back returns the kept one. The result packs the action under "actisss";
 * with no action there is none. The callers' "raf" and "noa" ask for no restriction and one
 * action, which is what this editor does.
 */
public class ActionEdit extends MyActivity implements AdapterView.OnItemClickListener {
    /** Which actions are offered; None offers them all. */
    public enum Restriction { None }

    private final List<Integer> codes = ActionTable.getCodes();
    private TaskAction action;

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
        setContentView(list);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (action != null)
            outState.putBundle("aci", action.pack(0).toBundle());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int code = codes.get(position);
        if (action == null || action.getCode() != code)
            action = new TaskAction(code);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (action != null)
            setResult(Activity.RESULT_OK, new Intent().putExtra("actisss", action.pack(0).toBundle()));
        finish();
    }
}

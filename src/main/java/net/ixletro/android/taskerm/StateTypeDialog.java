/*
 * Builds its view in code, with a filter box above a single-choice list. fill runs at
 * construction, on each edit of the filter and from setType. It rebuilds the adapter's names
 * together with the codes list, so that a list position maps to a state code, which the click
 * handler reads by that position. StateSpecs.loadStateNames runs first in the constructor, before
 * anything looks names up.
 */
package net.ixletro.android.taskerm;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a state type from the names of the built-in states and the installed condition plugins,
 * in name order. A pick closes the dialog; getSelectedType is -1 until then (and after a cancel).
 */
public class StateTypeDialog extends Dialog implements AdapterView.OnItemClickListener {
    /**
     * State codes, index for index with the adapter's names, and cleared and refilled with them on
     * each fill.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private final ListView list;
    private final EditText filter;
    /**
     * The type to show as checked, -1 for none. It is kept apart from selectedType, so marking a
     * type never counts as a pick.
     */
    private int currentType = -1;
    private int selectedType = -1;

    public StateTypeDialog(Context context) {
        super(context);

        // Loads the names before the fill at the end of the constructor queries them.
        StateSpecs.loadStateNames(context);

        setTitle(R.string.word_state);

        filter = new EditText(context);
        filter.setSingleLine(true);
        // Hidden until setEditable(true).
        filter.setVisibility(View.GONE);
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                fill(s.toString());
            }
        });

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(filter);
        layout.addView(list);
        setContentView(layout);

        fill("");
    }

    /** The names containing text, ignoring case; the current type stays marked. */
    private void fill(String text) {
        // An empty filter is passed on as null rather than as "".
        List<String> names = StateSpecs.findMatchingNames(text.length() == 0 ? null : text);

        codes.clear();
        for (String name : names)
            codes.add(StateSpecs.getStateIdByName(name));

        adapter.clear();
        adapter.addAll(names);
        // Positions shift with the filter, so old choices are cleared. The current type is checked
        // again only if it still matches; filtering it out leaves nothing checked.
        list.clearChoices();
        int current = codes.indexOf(currentType);
        if (current != -1)
            list.setItemChecked(current, true);
    }

    /** Marks the type being edited. */
    public void setType(int code) {
        currentType = code;
        // Refills with the present filter text so that the mark shows at once.
        fill(filter.getText().toString());
    }

    /** An editable dialog offers a box that filters the names. */
    public void setEditable(boolean editable) {
        filter.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    public int getSelectedType() {
        return selectedType;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is in the filtered list, so the code comes from codes, which was built with
        // that list.
        selectedType = codes.get(position);
        dismiss();
    }
}

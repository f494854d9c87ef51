package net.ixletro.android.taskerm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher. While the licence is not validated a fresh start opens the licence screen first,
 * and that screen's result 2 (trial expired, permission refused) ends the app. It shows a list of
 * the screens a user opens without data.
 */
public class Main extends MyActivity implements AdapterView.OnItemClickListener {
    private static final int REQUEST_LICENCE = 1;

    // row labels and the screens they open
    private static final int[] ROW_LABELS = {R.string.ml_licence_info, R.string.ml_new_list_item, R.string.ml_new_state};
    private static final Class<?>[] ROW_SCREENS = {Licence.class, ListItemEdit.class, StateEdit.class};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ResourceUtil.getStrings(getResources(), ROW_LABELS)));
        list.setOnItemClickListener(this);
        setContentView(list);

        if (savedInstanceState == null && !CommonUtil.getPrefs(this).contains(TaskerConstants.Common.LICENCE))
            startActivityForResult(new Intent(this, Licence.class), REQUEST_LICENCE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LICENCE && resultCode == 2)
            finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, ROW_SCREENS[position]));
    }
}

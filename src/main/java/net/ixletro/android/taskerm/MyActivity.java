package net.ixletro.android.taskerm;

import android.app.Activity;

import com.fenvolia.taskerm.util.Permissions;

/**
 * Base of the app's screens: passes permission answers on to Permissions.
 */
public class MyActivity extends Activity {
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(requestCode, grantResults);
    }
}

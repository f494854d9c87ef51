/*
 * Robolectric tests of the action editor: one drives the SIM picker beside arg field 3 of action
 * 41 through a permission request, a list dialog and the saved result; the other checks the
 * fallback answers of ActionEditHelper for action 30. The editor is started with the action
 * serialized into the "aci" extra and, on back, returns it as a bundle under "actisss", which is
 * read back through ParamReader.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenvolia.taskerm.helper.edit.ActionEditHelper;
import com.fenvolia.taskerm.util.DefaultVariableStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class ActionEditSimTest {

    /**
     * Clicks the second child of the field's parent, the button beside it, idles the main looper
     * so any dialog gets shown, and returns the latest alert dialog, which is null when none was
     * shown.
     */
    private static AlertDialog pressSimButton(EditText simField) {
        ((ViewGroup) simField.getParent()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void simPickLandsInField3() {
        // Two active subscriptions with ids 1 and 2; the dialog is expected to list them in this
        // order, so item 1 is Home.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("Work").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Home").buildSubscriptionInfo());
        Intent in = new Intent().putExtra("aci", new TaskAction(41).serialize(0).toBundle());
        ActionEdit edit = Robolectric.buildActivity(ActionEdit.class, in).setup().get();
        EditText sim = edit.getArgEdits()[3];

        // the names are offered only once READ_PHONE_STATE is granted
        assertNull(pressSimButton(sim));
        // The editor's permission request is expected to carry code 41; the grant is then answered
        // by hand with PERMISSION_GRANTED so the editor goes on to show the list.
        assertEquals(41, shadowOf(edit).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        edit.onRequestPermissionsResult(41, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Home", dialog.getListView().getAdapter().getItem(1));
        // Picking item 1 must write its display name, not its subscription id, into the field.
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", sim.getText().toString());

        // cancelling keeps the choice
        pressSimButton(sim).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", sim.getText().toString());

        // Back saves the edit; the result bundle is rebuilt into a TaskAction to show the name
        // reached string arg 3.
        edit.onBackPressed();
        TaskAction out = new TaskAction(new ParamReader(shadowOf(edit).getResultIntent().getBundleExtra("actisss")));
        assertEquals("Home", out.getStringArg(3).getValue());
    }

    @Test
    public void noHelperGivesDefaults() {
        Intent in = new Intent().putExtra("aci", new TaskAction(30).serialize(0).toBundle());
        // Action 30 is expected to get the base helper, so each query gets its default answer:
        // false for the index checks, true from handleToggle, null for the label and both results,
        // and the default variable store.
        ActionEditHelper helper = new ActionEditHelper(Robolectric.buildActivity(ActionEdit.class, in).setup().get());
        helper.selectAction(30);
        assertFalse(helper.isIndexSkipped(0) || helper.checkEnabled(0) || helper.isEnabledAt(0) || helper.isCurrentIndex(0));
        assertTrue(helper.handleToggle(0, false));
        assertNull(helper.getLabelAt(0));
        assertNull(helper.onResume());
        assertNull(helper.stopAction());
        assertTrue(helper.getVariableStore() instanceof DefaultVariableStore);
    }
}

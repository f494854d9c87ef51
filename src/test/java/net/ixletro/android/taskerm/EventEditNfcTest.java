/*
 * Robolectric test of the event editor's NFC read buttons for event 2076: each button opens the
 * tag-scan screen, whose answer fills the matching arg field, field 0 with the tag id and field 1
 * with the tag content. The await helper and readTag let the test run the scan screen by hand and
 * then wait for the editor's fields to change, which happens only after the main looper is idled.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;

import com.fenvolia.taskerm.nfc.ActivityNFCTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EventEditNfcTest {

    /**
     * Polls up to 500 times, sleeping 10 ms and idling the main looper before each check so work
     * posted to the main thread gets to run; fails the test if the condition never holds within
     * about 5 seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 500 && !ok; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    /** Presses row index's read-tag button and answers the scan screen it opens with tagIntent. */
    private static void readTag(EventEdit edit, int index, Intent tagIntent) throws InterruptedException {
        edit.argButtons[index].performClick();
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(edit).getNextStartedActivity()) != null);
        assertEquals(ActivityNFCTag.class.getName(), started[0].getComponent().getClassName());
        ActivityController<ActivityNFCTag> scan = Robolectric.buildActivity(ActivityNFCTag.class, started[0]).setup();
        // A tag intent is delivered as a new intent to the running scan screen; without one, back
        // leaves it without a tag. Either way the screen is torn down afterwards.
        if (tagIntent != null)
            scan.newIntent(tagIntent);
        else
            scan.get().onBackPressed();
        scan.pause().stop().destroy();
    }

    @Test
    public void readTagFillsIdAndContent() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent in = new Intent().putExtra("ecntxt", new TaskerEvent(2076).serialize(0).toBundle());
        EventEdit edit = Robolectric.buildActivity(EventEdit.class, in).setup().get();
        EditText[] fields = edit.argEdits;
        fields[0].setText("old id");

        // leaving the scan screen without a tag keeps the field
        readTag(edit, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("old id", fields[0].getText().toString());

        // One tag carrying both an id and a text record is reused: read into field 0 it is
        // expected to give the id as a hex string, read into field 1 the record's text.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA2, 0x1F})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createTextRecord("en", "hello tag"))});
        readTag(edit, 0, tag);
        await(() -> fields[0].getText().toString().equals("04A21F"));
        // a URI record gives its URI
        readTag(edit, 1, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                new NdefMessage[] {new NdefMessage(NdefRecord.createUri("https://example.org/door"))}));
        await(() -> fields[1].getText().toString().equals("https://example.org/door"));
        readTag(edit, 1, tag);
        await(() -> fields[1].getText().toString().equals("hello tag"));

        // Back saves the event under the same "ecntxt" key it came in with; both string args must
        // keep what the scans wrote.
        edit.onBackPressed();
        TaskerEvent out = new TaskerEvent(new ParamReader(shadowOf(edit).getResultIntent().getBundleExtra("ecntxt")));
        assertEquals("04A21F", out.getStringArg(0).getValue());
        assertEquals("hello tag", out.getStringArg(1).getValue());
    }
}

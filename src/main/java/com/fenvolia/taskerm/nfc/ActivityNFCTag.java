/*
 * Hands one NFC tag back to the caller of Companion.scanTag through a static SingleSubject shared
 * by every instance. scanTag ends any earlier scan with an empty result, stores the new subject
 * and starts the activity. Tags come from the launch intent and, through foreground dispatch while
 * resumed, from new intents. The first tag read completes the subject and finishes the screen, and
 * a destroy while finishing completes it with no tag.
 */
package com.fenvolia.taskerm.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;

import net.ixletro.android.taskerm.R;

/**
 * Waits in the foreground for an NFC tag and gives it to the scan that opened it. Leaving without
 * a tag gives a result with none.
 */
public class ActivityNFCTag extends Activity {
    /**
     * Guarded by the class lock and null when no scan waits; complete clears it, so a later call
     * finds nothing to complete.
     */
    private static SingleSubject<TagScanResult> pending;

    public static final class Companion {

        /**
         * Opens the screen; the Single succeeds when it closes. A scan still waiting ends without
         * a tag.
         */
        public static Single<TagScanResult> scanTag(Activity activity) {
            SingleSubject<TagScanResult> subject = SingleSubject.create();
            synchronized (ActivityNFCTag.class) {
                complete(null);
                pending = subject;
            }
            activity.startActivity(new Intent(activity, ActivityNFCTag.class));
            return subject;
        }
    }

    private static synchronized void complete(NFCTagTasker tag) {
        if (pending != null)
            pending.onSuccess(new TagScanResult(tag));
        pending = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.nfc_hold_tag);
        setContentView(text);
        // The launching intent may already carry a tag; without one the screen stays and waits.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NFCTagTasker tag = NFCTagTasker.fromIntent(intent);
        if (tag != null) {
            complete(tag);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null) {
            // SINGLE_TOP delivers a dispatched tag to this instance's onNewIntent instead of
            // starting a new one.
            Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            adapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter != null)
            adapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish ends the scan; a destroy for a configuration change leaves it
        // waiting.
        if (isFinishing())
            complete(null);
    }
}

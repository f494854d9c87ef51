/*
 * Fills event edit fields from a scanned NFC tag. fillIdFields and fillPayloadFields each choose a
 * field index and a getter, and setTextFromTag runs the scan off the UI thread and posts the text
 * back. setupSpinners applies the shared default argument field setup with its flag set to false.
 */
package com.fenvolia.taskerm.helper.edit;

import android.widget.EditText;
import android.widget.Spinner;

import com.fenvolia.taskerm.helper.EditHelper;
import com.fenvolia.taskerm.nfc.ActivityNFCTag;
import com.fenvolia.taskerm.nfc.NFCTagTasker;
import com.fenvolia.taskerm.rx.RxUtil;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import net.ixletro.android.taskerm.EventEdit;

public final class EventEditHelper extends EditHelper<EventEdit> {

    public EventEditHelper(EventEdit activity) {
        super(activity);
    }

    public final void setupSpinners(Spinner[] spinners, EditText[] editTexts) {
        EditHelper.setupArgFieldsDefault(this, spinners, editTexts, false, null, 8, null);
    }

    /**
     * Reads an NFC tag in the background and writes the extracted value into the field at the given index.
     */
    private final void setTextFromTag(final EditText[] textViews, final int i, final Function1<? super NFCTagTasker, String> extractor) {
        runInBackground(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // blockingGet waits for the scan to finish, which is why this runs inside
                // runInBackground rather than on the UI thread.
                NFCTagTasker tag = ActivityNFCTag.Companion.scanTag(getActivity()).blockingGet().getTag();
                // No tag, or a null value from the extractor, leaves the field untouched.
                if (tag != null) {
                    final String s = extractor.invoke(tag);
                    if (s != null) {
                        // Android views may only be changed on the UI thread, so the setText is
                        // posted there.
                        RxUtil.runOnUiThread(new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                textViews[i].setText(s);
                                return Unit.INSTANCE;
                            }
                        });
                    }
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Writes the tag id into field 0, so textViews must hold at least one field.
     */
    public final void fillIdFields(EditText[] textViews) {
        setTextFromTag(textViews, 0, new Function1<NFCTagTasker, String>() {
            @Override
            public String invoke(NFCTagTasker tag) {
                return tag.getIdString();
            }
        });
    }

    /**
     * Writes the tag payload into field 1, so textViews must hold at least two fields.
     */
    public final void fillPayloadFields(EditText[] textViews) {
        setTextFromTag(textViews, 1, new Function1<NFCTagTasker, String>() {
            @Override
            public String invoke(NFCTagTasker tag) {
                return tag.getPayload();
            }
        });
    }
}

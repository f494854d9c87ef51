package net.ixletro.android.taskerm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

/**
 * Picks a contact (or one of its phone numbers) with the system's picker and writes it into a
 * field.
 */
public class ContactHelper {
    public static final int WHAT_NAME = 1;
    public static final int WHAT_NUMBER = 2;

    private static final int REQUEST_PHONE = 20;
    private static final int REQUEST_CONTACT = 21;

    /** phones picks one phone number of a contact, else a contact. */
    public static void openContactPicker(Activity activity, EditText target, boolean phones) {
        target.requestFocus();
        Uri uri = phones ? ContactsContract.CommonDataKinds.Phone.CONTENT_URI : ContactsContract.Contacts.CONTENT_URI;
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, uri), phones ? REQUEST_PHONE : REQUEST_CONTACT);
    }

    public static boolean isContactRequest(int requestCode) {
        return requestCode == REQUEST_PHONE || requestCode == REQUEST_CONTACT;
    }

    /**
     * Writes the picked contact's name (WHAT_NAME) or number (WHAT_NUMBER) into target, after a
     * "/" when append and target has text. False when the pick can't be read; a cancelled pick
     * changes nothing.
     */
    public static boolean handleContactResult(int requestCode, int resultCode, Intent data, ContentResolver resolver,
                                              EditText target, int what, boolean append) {
        if (resultCode != Activity.RESULT_OK)
            return true;
        if (data == null || data.getData() == null)
            return false;

        String column = (what == WHAT_NUMBER && requestCode == REQUEST_PHONE)
                ? ContactsContract.CommonDataKinds.Phone.NUMBER : ContactsContract.Contacts.DISPLAY_NAME;
        String value = null;

        try (Cursor c = resolver.query(data.getData(), new String[]{column}, null, null, null)) {
            if (c != null && c.moveToFirst())
                value = c.getString(0);
        } catch (SecurityException e) {
            Logger.warn("ContactHelper", "handleContactResult", e);
        }

        if (value == null)
            return false;

        if (append && target.length() > 0)
            target.append("/" + value);
        else
            CommonUtil.setText(target, value);
        return true;
    }
}

package net.ixletro.android.taskerm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Matches a caller or SMS sender: the pattern is tried on the number, then on the name of the
 * contact with that number.
 */
public class ContactMatcher
{
	public static boolean matches(Context context, String pattern, String number)
	{
		if (PatternUtil.matches(pattern, number)) return true;
		String name = getContactName(context, number);
		return name != null && PatternUtil.matches(pattern, name);
	}

	private static String getContactName(Context context, String number)
	{
		if (number == null || number.length() == 0) return null;
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null))
		{
			return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
		}
		catch (Exception e)
		{
			Logger.warn("ContactMatcher", "contact lookup failed", e);
			return null;
		}
	}
}

package net.ixletro.android.taskerm;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The calendar apps whose entries the calendar state reads; without any of them the state is
 * unavailable. The state names calendars by spec, "source:name", the source being the kind of
 * account holding the calendar and the name a pattern; several specs are joined by "/".
 */
public class PackageChecker
{
	private static final String[] PACKAGES = { "com.android.providers.calendar", "com.android.calendar",
			"com.google.android.calendar", "com.samsung.android.calendar" };

	public static int getCount() { return PACKAGES.length; }

	public static boolean isInstalled(PackageManager pm, int index) { return PackageUtil.isInstalled(pm, PACKAGES[index]); }

	private static final String[] CALENDAR_SOURCES = { "Local", "Google", "Exchange", "Other" };
	private static final String[] SOURCE_ACCOUNT_TYPES = { CalendarContract.ACCOUNT_TYPE_LOCAL, "com.google", "com.android.exchange" };

	private static int sourceOfAccount(String accountType)
	{
		for (int i = 0; i < SOURCE_ACCOUNT_TYPES.length; i++)
			if (SOURCE_ACCOUNT_TYPES[i].equals(accountType)) return i;
		return CALENDAR_SOURCES.length - 1;
	}

	/**
	 * The index of the spec's source, -1 when it names none.
	 */
	public static int getCalendarSource(String spec)
	{
		int colon = spec.indexOf(':');
		for (int i = 0; colon != -1 && i < CALENDAR_SOURCES.length; i++)
			if (CALENDAR_SOURCES[i].equalsIgnoreCase(spec.substring(0, colon).trim())) return i;
		return -1;
	}

	/**
	 * The name part of a spec, null when the text is no spec.
	 */
	public static String getCalendarName(String spec)
	{
		int colon = spec.indexOf(':');
		return colon == -1 ? null : spec.substring(colon + 1).trim();
	}

	/**
	 * Whether text is one spec (its name may hold a "/").
	 */
	public static boolean isCalendarSpec(String text)
	{
		return text.indexOf(':') == text.lastIndexOf(':') && getCalendarSource(text) != -1;
	}

	/**
	 * The calendars of source (-1 for all) by name, or by "source:name" with withSource, to their
	 * ids; visibleOnly leaves out the ones the calendar app hides. Empty when they can't be read.
	 */
	public static Map<String, Long> getCalendarsBySource(ContentResolver cr, int source, boolean visibleOnly, boolean withSource)
	{
		Map<String, Long> result = new LinkedHashMap<String, Long>();
		String[] columns = { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.VISIBLE };
		try (Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI, columns, null, null, null)) {
			while (c != null && c.moveToNext()) {
				int calSource = sourceOfAccount(c.getString(2));
				if ((source == -1 || source == calSource) && (!visibleOnly || c.getInt(3) != 0))
					result.put(withSource ? CALENDAR_SOURCES[calSource] + ":" + c.getString(1) : c.getString(1), c.getLong(0));
			}
		} catch (RuntimeException e) {
			Logger.warn("PackageChecker", "getCalendarsBySource", e);
		}
		return result;
	}

	public static List<String> getCalendarLocations(ContentResolver cr, String calendarSpecs) { return getEventValues(cr, CalendarContract.Events.EVENT_LOCATION, calendarSpecs); }

	public static List<String> getCalendarTitles(ContentResolver cr, String calendarSpecs) { return getEventValues(cr, CalendarContract.Events.TITLE, calendarSpecs); }

	/**
	 * The different values of column among the entries of the calendars the specs name (all
	 * calendars for empty specs), sorted.
	 */
	private static List<String> getEventValues(ContentResolver cr, String column, String calendarSpecs)
	{
		List<Long> ids = null;
		if (calendarSpecs != null && calendarSpecs.length() > 0) {
			ids = new ArrayList<Long>();
			String[] specs = isCalendarSpec(calendarSpecs) ? new String[] { calendarSpecs } : calendarSpecs.split("/");
			for (String spec : specs) {
				String name = getCalendarName(spec);
				int source = getCalendarSource(spec);
				if (name != null && source != -1)
					for (Map.Entry<String, Long> cal : getCalendarsBySource(cr, source, false, false).entrySet())
						if (PatternUtil.matches(name, cal.getKey())) ids.add(cal.getValue());
			}
		}

		TreeSet<String> values = new TreeSet<String>();
		try (Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, new String[] { column, CalendarContract.Events.CALENDAR_ID }, null, null, null)) {
			while (c != null && c.moveToNext())
				if (c.getString(0) != null && c.getString(0).length() > 0 && (ids == null || ids.contains(c.getLong(1))))
					values.add(c.getString(0));
		} catch (RuntimeException e) {
			Logger.warn("PackageChecker", "getEventValues", e);
		}
		return new ArrayList<String>(values);
	}
}

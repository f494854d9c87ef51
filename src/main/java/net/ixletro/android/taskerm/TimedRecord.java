/*
 * Holds a titled record with two levels, a note and start and end times, and sorts lists of
 * records by duration. The constructor stores empty strings as null, so empty and missing text
 * both read as null; the times are set directly on the fields.
 */
package net.ixletro.android.taskerm;

import android.text.TextUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TimedRecord
{
    long startTime, endTime;
    String title, subtitle, detail;
    int firstLevel, secondLevel;
    String note;

    public TimedRecord(String title, String subtitle, String detail, int firstLevel, int secondLevel, String note)
    {
        this.title      = TextUtils.isEmpty(title) ? null : title;
        this.subtitle   = TextUtils.isEmpty(subtitle) ? null : subtitle;
        this.detail     = TextUtils.isEmpty(detail) ? null : detail;

        this.firstLevel = firstLevel;
        this.secondLevel = secondLevel;

        this.note  = TextUtils.isEmpty(note) ? null : note;
    }

    /**
     * Duration is end minus start, computed as a long and narrowed to int; both times start at 0.
     */
    public int getDuration() { return (int) (endTime - startTime); }

    public static void sortByDuration(List<TimedRecord> list)
    {
        // Sorts the list in place, shortest first; Collections.sort is stable, so equal durations
        // keep their order.
        Collections.sort(list, new Comparator<TimedRecord>(){
            public int compare(TimedRecord o1, TimedRecord o2) {
                return new Integer(o1.getDuration()).compareTo(new Integer(o2.getDuration()));
            }
        });
    }
}

/*
 * Keeps a shared list of the cell ids seen lately, newest first, with each entry stamped with the
 * hour and minute it was added.
 */
package net.ixletro.android.taskerm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * What the monitor keeps for the editors: the cells seen lately, newest first, each as
 * "time id".
 */
public class MonitorService {
    private static final int MAX_RECENT_CELLS = 20;

    private static final List<String> recentCells = new ArrayList<>();

    public static synchronized void addRecentCell(String id) {
        for (int i = 0; i < recentCells.size(); i++) {
            // The id is the text after the first run of whitespace, so adding an id again moves it
            // to the front.
            if (recentCells.get(i).split("\\s+")[1].equals(id)) {
                recentCells.remove(i);
                break;
            }
        }

        recentCells.add(0, new SimpleDateFormat("HH:mm", Locale.US).format(new Date()) + " " + id);
        // Each call adds only one entry, so removing index 20 holds the list at 20.
        if (recentCells.size() > MAX_RECENT_CELLS)
            recentCells.remove(MAX_RECENT_CELLS);
    }

    public static synchronized List<String> getRecentCells() {
        return new ArrayList<>(recentCells);
    }
}

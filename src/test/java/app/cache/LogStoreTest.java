/*
 * Checks the usage log store against real day files. Uses appended by one store must be counted,
 * and timed the same, when a fresh store loads them. Day files are also written by hand: after a
 * load and an append, a file 40 days old must be gone and its uses uncounted, while a file 10 days
 * old stays and counts next to the new use.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The usage log: one JSON line per use in files/log/yyMMdd, kept for 31 days. */
@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void usesAreCountedAgainAfterARestart() {
        LogStore store = new LogStore(context, null);
        store.append("k1");
        store.append("k2");
        store.append("k1");

        // A second store on the same context stands in for a restart; it sees the three appends
        // only through load, giving k1 two uses and k2 one.
        LogStore restarted = new LogStore(context, null);
        restarted.load();
        Map<String, Integer> counts = restarted.getCounts();
        assertEquals(2, (int) counts.get("k1"));
        assertEquals(1, (int) counts.get("k2"));
        // The last time of k1 must survive the reload exactly, not just the counts.
        assertEquals(restarted.getLastTimes().get("k1"), store.getLastTimes().get("k1"));
    }

    @Test
    public void usesOlderThan31DaysAreDropped() throws Exception {
        long day = 86400000L, now = System.currentTimeMillis();
        // A throwaway store supplies the log directory, so the hand-written files land where the
        // store reads them.
        File dir = new LogStore(context, null).getDirectory();
        // 40 days lies past the 31-day window and 10 days lies inside it, so exactly one of the
        // two files should survive.
        File old = write(dir, now - 40 * day, "old");
        File recent = write(dir, now - 10 * day, "recent");

        LogStore store = new LogStore(context, null);
        store.load();
        store.append("new");
        Map<String, Integer> counts = store.getCounts();
        assertFalse(counts.containsKey("old"));
        assertEquals(1, (int) counts.get("recent"));
        assertEquals(1, (int) counts.get("new"));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    private static File write(File dir, long time, String id) throws Exception {
        // The file is named after the time's day as yyMMdd in the US locale and holds one line
        // with the id and the time t.
        File file = new File(dir, new SimpleDateFormat("yyMMdd", Locale.US).format(time));
        try (FileWriter w = new FileWriter(file)) {
            w.write("{\"id\":\"" + id + "\",\"t\":" + time + "}\n");
        }
        return file;
    }
}

/*
 * Keeps an in-memory list of usage log entries, oldest first, and mirrors it on disk as one file
 * per day, each line holding one entry's JSON form. load() reads every file in name order into the
 * list once, and append() records a new entry with the monitor's current context and adds a line
 * to today's file. getWeights(), getLastTimes() and getCounts() each fold the list into one value
 * per page id. Eviction and the newest-per-id lookup both depend on the list staying in time
 * order, which load's sorted read and append's use of the current time keep.
 */
package app.cache;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LogStore {

	/**
	 * Ordered oldest to newest; load caps it at 1000 entries, while append adds without a cap.
	 */
	private LinkedList<LogEntry> entries = new LinkedList<LogEntry>();

	/**
	 * May be null, in which case entries carry no headset, network or cell context.
	 */
	private NetworkStateMonitor monitor;

	private File directory;
	/**
	 * Day files are named with this pattern, so comparing names as strings orders them by day
	 * within one century.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd",
			Locale.US);

	// last write time is time of last successful data sync to file
	// by writer
	private long lastWriteTime = 0;

	// indicates whether a loading step has been done or not
	private boolean loaded = false;

    // indicates a busy state
    private boolean loading = false;

  /**
   * Stores files in the "log" subdirectory of the app's files directory.
   */
  public LogStore(Context context, NetworkStateMonitor monitor) {
    this(context, monitor, "log");
  }

  public LogStore(Context context, NetworkStateMonitor monitor,
      String prefsSuffix) {
    this.monitor = monitor;
    directory = new File(context.getFilesDir(), prefsSuffix);
    // Creates the directory if absent so later listing and writing find it.
    directory.mkdirs();
  }

    /**
     * Drops entries older than 31 days (2,678,400,000 ms) from the front, stopping at the first
     * newer entry because the list is in time order.
     */
    private void evictExpired() {
        long earliestAllowed = System.currentTimeMillis() - (31 * 86400000L);
        for (Iterator<LogEntry> it = entries.iterator(); it.hasNext();) {
            if (it.next().getTime() < earliestAllowed)
                it.remove();
            else
                break;
        }
    }

    /**
     * Deletes day files whose name sorts before the yyMMdd name of the day 31 days ago.
     */
    private void deleteOldFiles() {
        // oldest file we'd want to keep
        String earliestAllowed = dateFormat.format(System.currentTimeMillis()
                - (31 * 86400000L));
        File[] files = directory.listFiles();
        if (files != null){
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().compareTo(earliestAllowed) < 0) {
                    files[i].delete();
                }
            }
        }
    }

  /**
   * Sums each entry's computeWeight per page id, so two entries for one id weighing 0.5 and 0.25
   * give 0.75; expired entries are evicted first.
   */
  public HashMap<String, Float> getWeights() {
    HashMap<String, Float> weights = new HashMap<String, Float>();

    evictExpired();

    long now = System.currentTimeMillis();

    boolean headsetPlugged;
    String tag;
    int cellCode;
    int cellLac;
    for (int i = 0; i < entries.size(); i++) {
      LogEntry entry = entries.get(i);
      if (monitor != null) {
        headsetPlugged = monitor.isHeadsetPlugged();
        tag = monitor.getSsid();
        cellCode = monitor.getCellCid();
        cellLac = monitor.getCellLac();
      } else {
        headsetPlugged = false;
        tag = null;
        cellCode = 0;
        cellLac = 0;
      }

      float o = entry.computeWeight(now, headsetPlugged,
          tag, cellCode, cellLac);
      float s = weights.containsKey(entry.getPageId()) ?
          weights.get(entry.getPageId()) : 0.0f;
      weights.put(entry.getPageId(), o + s);
    }

    return weights;
  }

  /**
   * Walks from the newest entry back, so the first time kept for each id is its most recent one.
   */
  public HashMap<String, Long> getLastTimes() {
    HashMap<String, Long> dates = new HashMap<String, Long>();
    for (int i = entries.size() -1; i >= 0; i--) {
      LogEntry entry = entries.get(i);
      if (!dates.containsKey(entry.getPageId())) {
        dates.put(entry.getPageId(), entry.getTime());
      }
    }
    return dates;
  }

  public File getDirectory() {
    return directory;
  }

  /**
   * Counts entries per page id across the whole list.
   */
  public HashMap<String, Integer> getCounts() {
    HashMap<String, Integer> counts = new HashMap<String, Integer>();
    for (int i = 0; i < entries.size(); i++) {
      LogEntry entry = entries.get(i);
      int c;
      if (counts.containsKey(entry.getPageId())) {
        c = counts.get(entry.getPageId());
      } else {
        c = 0;
      }
      counts.put(entry.getPageId(), ++c);
    }
    return counts;
  }

  public boolean isLoaded() {
    return this.loaded;
  }

    /**
     * Runs at most once; if the directory cannot be listed it returns without setting loaded, so a
     * later call tries again.
     */
    public void load() {
        if (loaded)
            return;
        File[] files = directory.listFiles();
        if (files == null) return;
        // While this is set, append and clear return without acting.
        loading = true;
        // Sorting by name puts day files in chronological order, keeping the list oldest first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file)));
            } catch (FileNotFoundException e) {}

            // A file that cannot be opened is skipped.
            if (reader == null)
                continue;

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    try {
                        LogEntry entry = new LogEntry(new JSONObject(line));
                        entries.add(entry);
                        // Drops the oldest entry once more than 1000 are held, so only the newest
                        // 1000 across all files remain; malformed lines are skipped.
                        if (entries.size() > 1000)
                            entries.removeFirst();
                    } catch (JSONException e2) {}
                }
            } catch (IOException e) {
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        loading = false;
        loaded = true;
    }

    /**
     * Returns false and does nothing while load is in progress; otherwise deletes every file in
     * the directory and empties the list.
     */
    public boolean clear() {
        if (loading)
            return false;
        File[] files;
        if (directory != null && (files = directory.listFiles()) != null) {
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        entries.clear();
        lastWriteTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Ignored while load is in progress; otherwise trims expired entries and old files before
     * recording.
     */
    public void append(String id){
        if (loading)
            return;
        evictExpired();
        deleteOldFiles();

        long now = System.currentTimeMillis();
        LogEntry entry;
        if (monitor != null) {
            entry = new LogEntry(id, now, monitor.isHeadsetPlugged(),
                    monitor.getSsid(), monitor.getCellCid(),
                    monitor.getCellLac());
        } else {
            entry = new LogEntry(id, now, false, null, 0, 0);
        }

        entries.add(entry);

        String fileName = dateFormat.format(now);

        FileOutputStream writer = null;
        try {
            // Opens the day file in append mode, so each call adds one line to it.
            writer = new FileOutputStream(new File(directory,
                    fileName),
                    true);
            writer.write(entry.toJson().toString().getBytes());
            writer.write("\n".getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // lastWriteTime changes only when the stream was opened and closes without an exception.
        if (writer != null) {
            try {
                writer.close();
                lastWriteTime = System.currentTimeMillis();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}

package app.cache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages a single entry in a usage log.
 *
 * Each entry contains a time stamp, an id, and various contextual
 * indicators.
 */
public class LogEntry {

  private String pageId;
  private long time;
  /**
   * Holds only 1 (headphones were plugged when the entry was made) or 0.
   */
  private byte headerFlag;
  private String tag;
  /**
   * Zero means no cell data; toJson and computeWeight only use the code and LAC when both are
   * nonzero.
   */
  private int cellCode;
  private int cellLac;

  /**
   * Create a log entry using raw data.
   *
   * @param pageId the entry's id
   * @param time page load time as per System.currentTimeMillis()
   * @param headphonesPlugged indicates whether headphones are curently
   *      plugged in
   * @param tag optional tag for additional context
   * @param cellCode indicates GSM cell code at time of entry
   * @param cellLac indicates GSM local area code at time of entry
   */
  public LogEntry(String pageId, long time, boolean headphonesPlugged,
      String tag, int cellCode, int cellLac) {
    this.pageId = pageId;
    this.time = time;
    this.headerFlag = (byte) (headphonesPlugged ? 1 : 0);
    this.tag = tag;
    this.cellCode = cellCode;
    this.cellLac = cellLac;
  }

  /**
   * Create a log entry from a log file line.
   *
   * @param data the parsed log file line
   * @throws JSONException if data is not valid JSON
   */
  public LogEntry(JSONObject data) throws JSONException {
    this.pageId = data.getString("id");
    this.time = data.getLong("t");
    // Only the presence of "h" counts, not its value; toJson writes "h" only when the flag is set.
    this.headerFlag = (byte) (data.has("h") ? 1 : 0);
    this.tag = data.has("s") ? data.getString("s") : null;
    // Missing cell fields become 0, which never matches in computeWeight.
    this.cellCode = data.has("c") ? data.getInt("c") : 0;
    this.cellLac = data.has("l") ? data.getInt("l") : 0;

  }

  public String getPageId() {
    return pageId;
  }

  public long getTime() {
    return time;
  }

  /**
   * Compute the weight that this log entry should have given the current
   * context.
   *
   * Weight is decayed according to the difference in time of day and the
   * time elapsed since this entry was made. If headphones or the network
   * match the ones marked in this entry, the weight is increased as well.
   *
   * @param currentTime the current time as per System.currentTimeMillis()
   * @param headphones true if headphones are currently connected
   * @param tag if not null, the current tag
   * @param cellCode GSM cell code
   * @param cellLac GSM cell local area code
   * @return the decayed weight of this log entry
   */
  public float computeWeight(long currentTime, boolean headphones, String tag,
      int cellCode, int cellLac) {

    long day = 86400000L;
    long month = 86400000L * 31;

    long diff;

    float timeFactor;
    // Time of day is taken from epoch milliseconds modulo one day, so it is UTC, not local time.
    long dayTimeMs = currentTime % day;
    long updateDayTimeMs = time % day;

    // Distance is measured around the clock, so it is at most 12 hours. For example, 23:00 against
    // 01:00 gives min(22h, 2h) = 2h.
    if (dayTimeMs > updateDayTimeMs) {
      diff = Math.min(dayTimeMs - updateDayTimeMs,
          day - dayTimeMs + updateDayTimeMs);
    } else {
      diff = Math.min(updateDayTimeMs - dayTimeMs,
          day - updateDayTimeMs + dayTimeMs);
    }

    // Ranges from 0.5 to 1. For example, a 2h gap gives 1 - 2/24 ≈ 0.917.
    timeFactor = 1.0f - diff / (float) day;

    // weight decays linearly over 31 days
    float monthFactor = Math.max(0.0f,
            (currentTime - time) / (float) month);

    timeFactor = timeFactor * (1.0f - monthFactor);

    float succ;

    // add to weight contributed by headphones
    if (headphones && this.headerFlag == 1) {
      // A headphone match makes the base weight 21 times the time factor.
      succ = 20 * timeFactor + timeFactor;
    } else {
      succ = timeFactor;
    }

    // add to weight contributed by active network
    if (tag != null) {
      if (this.tag != null && this.tag.equals(tag)) {
        succ += timeFactor * 20;
      }
    } else if (cellCode != 0 && cellLac != 0 && cellCode == this.cellCode &&
      cellLac == this.cellLac) {
      succ += timeFactor * 20;
    }

    return succ;
  }

  /**
   * Return this log entry encoded as a JSONObject.
   *
   * @return a JSONObject representing this log entry, or null if there was
   *      an error creating this JSONObject
   */
  public JSONObject toJson() {
    JSONObject obj;
    try {
      obj = new JSONObject();
      obj.put("id", pageId);
      obj.put("t", time);

      if (this.headerFlag == 1) {
        obj.put("h", 1);
      }

      if (this.tag != null) {
        obj.put("s", tag);
      }

      // Cell fields are written only as a pair, mirroring the zero test in computeWeight.
      if (cellCode != 0 && cellLac != 0) {
        obj.put("c", cellCode);
        // Stored as a double; getInt in the JSON constructor reads the number back as an int.
        obj.put("l", (double) cellLac);
      }

    } catch (JSONException e) {
      // Callers receive null rather than an exception.
      obj = null;
    }

    return obj;
  }
}

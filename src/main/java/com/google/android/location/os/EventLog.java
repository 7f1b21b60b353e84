/*
 * Records NLP events in a bounded in-memory queue of the most recent entries, each stamped with
 * the timestamper's time since boot and shown as the event name plus optional details. The typed
 * add methods only build the detail text and pass it to one synchronized add. That add evicts the
 * oldest entry at capacity, appends the new one, then echoes the line to the logcat sink and the
 * debug writer when they are present. addLog skips the logcat echo, so lines arriving from a
 * logger that records into this log are not written back to it. dump takes the same lock and
 * prints every entry with its time shifted into an epoch date.
 */
package com.google.android.location.os;

import com.google.android.location.data.CellState;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.WifiScan;
import com.google.android.location.utils.logging.LoggerInterface;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;

/**
 * Keeps the last {@link #MAX_ENTRIES} events of the NLP in memory, each stamped by the
 * {@link Timestamper}, for {@link #dump}. Each event is also echoed to the logcat sink and to the
 * debug log writer when they are given.
 */
public class EventLog {

  /** Gives the time of an entry, in milliseconds since boot. */
  public interface Timestamper {
    long getNow();
  }

  /**
   * At capacity the next add drops the oldest entry first, so after the 1000th event each new one
   * replaces an old one and the size stays 1000.
   */
  static final int MAX_ENTRIES = 1000;
  private static final String TAG = "NlpEventLog";

  private static final class Entry {
    final long time;
    final Event event;
    final String details;

    Entry(long time, Event event, String details) {
      this.time = time;
      this.event = event;
      this.details = details;
    }
  }

  private final Timestamper timestamper;
  private final LoggerInterface logcat;
  private final PrintWriter writer;
  /**
   * Oldest entry at the head, newest at the tail; read and changed only while holding this
   * object's monitor.
   */
  private final ArrayDeque<Entry> entries = new ArrayDeque<Entry>();

  /**
   * @param timestamper stamps the entries
   * @param logcat where events are echoed; null for none. It must not write back into this log.
   * @param writer the debug log file; null for none
   */
  public EventLog(Timestamper timestamper, LoggerInterface logcat, PrintWriter writer) {
    this.timestamper = timestamper;
    this.logcat = logcat;
    this.writer = writer;
  }

  public void addEvent(Event event) {
    add(event, "");
  }

  public void addSetPeriod(int periodSecs, boolean trigger) {
    add(Event.SET_PERIOD, "period=" + periodSecs + "s trigger=" + trigger);
  }

  public void addCellScanResults(CellState cellState) {
    add(Event.CELL_SCAN_RESULTS, String.valueOf(cellState));
  }

  public void addCellSignalStrength(int signalStrength) {
    add(Event.CELL_SIGNAL_STRENGTH, String.valueOf(signalStrength));
  }

  public void addAlarmRing(int alarmId) {
    add(Event.ALARM_RING, "id=" + alarmId);
  }

  public void addWifiScanResults(WifiScan wifiScan) {
    add(Event.WIFI_SCAN_RESULTS, "devices=" + wifiScan.numDevices());
  }

  public void addWifiStateChanged(boolean enabled) {
    add(Event.WIFI_STATE_CHANGED, "enabled=" + enabled);
  }

  public void addAirplaneModeChanged(boolean enabled) {
    add(Event.AIRPLANE_MODE_CHANGED, "enabled=" + enabled);
  }

  public void addAlarmReset(int alarmId, long triggerMillisSinceBoot) {
    add(Event.ALARM_RESET, "id=" + alarmId + " at=" + triggerMillisSinceBoot);
  }

  public void addLocationReport(NetworkLocation location) {
    // A null location is logged as the text null instead of being dereferenced; String.valueOf
    // also turns a null bestResult into null.
    add(Event.LOCATION_REPORT, location == null ? "null" : String.valueOf(location.bestResult));
  }

  public void addWakeLockAcquire(int id) {
    add(Event.WAKE_LOCK_ACQUIRE, "id=" + id);
  }

  public void addWakeLockRelease(int id) {
    add(Event.WAKE_LOCK_RELEASE, "id=" + id);
  }

  /**
   * Records a line given to the logger. It is not echoed to logcat, since it comes from there.
   */
  public void addLog(String tag, String msg) {
    add(Event.LOG, tag + ": " + msg, false);
  }

  private void add(Event event, String details) {
    add(event, details, true);
  }

  private synchronized void add(Event event, String details, boolean toLogcat) {
    Entry entry = new Entry(timestamper.getNow(), event, details);
    // Testing for equality is enough because this is the only place entries grow, and it trims
    // before appending, so the size can never pass the limit.
    if (entries.size() == MAX_ENTRIES) {
      entries.removeFirst();
    }
    entries.addLast(entry);
    if (toLogcat && logcat != null) {
      logcat.d(TAG, format(entry));
    }
    if (writer != null) {
      writer.print(entry.time);
      writer.print(' ');
      writer.println(format(entry));
      // Flushed after each entry so the debug file holds every event written so far without
      // waiting for the writer to be closed.
      writer.flush();
    }
  }

  private static String format(Entry entry) {
    // Example: SET_PERIOD with details period=60s trigger=true formats as SET_PERIOD period=60s
    // trigger=true, while addEvent passes empty details so only the name is printed.
    return entry.details.length() == 0
        ? entry.event.name()
        : entry.event.name() + " " + entry.details;
  }

  /**
   * Prints the entries, oldest first, one a line.
   *
   * @param formatter formats the entry times
   * @param sinceBootToEpochOffset added to a time since boot to give the epoch time
   * @param nowSinceBoot the current time since boot
   */
  public synchronized void dump(SimpleDateFormat formatter, long sinceBootToEpochOffset,
      long nowSinceBoot, PrintWriter writer) {
    writer.print("Event log, ");
    writer.print(entries.size());
    writer.print(" entries at ");
    writer.println(formatter.format(new Date(nowSinceBoot + sinceBootToEpochOffset)));
    for (Entry entry : entries) {
      // An entry stamped 5000 ms after boot, with the offset set to the epoch time of boot, prints
      // as the boot date plus five seconds.
      writer.print(formatter.format(new Date(entry.time + sinceBootToEpochOffset)));
      writer.print(' ');
      writer.println(format(entry));
    }
  }
}

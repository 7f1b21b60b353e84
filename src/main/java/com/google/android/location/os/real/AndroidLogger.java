/*
 * Forwards each log call to the platform Log at the same level and, when an event log is attached,
 * records the same tag and message there; isLoggable only consults the platform.
 */
package com.google.android.location.os.real;

import android.util.Log;

import com.google.android.location.os.EventLog;
import com.google.android.location.utils.logging.LoggerInterface;

/**
 * Logger sink that writes through {@link android.util.Log}. When given an {@link EventLog}, each
 * line is also recorded there. The EventLog's own logcat sink is built without one, and the
 * EventLog does not echo these lines, so nothing loops back.
 */
public class AndroidLogger implements LoggerInterface {
  private final EventLog eventLog;

  public AndroidLogger() {
    this(null);
  }

  public AndroidLogger(EventLog eventLog) {
    this.eventLog = eventLog;
  }

  @Override
  public void d(String tag, String msg) {
    Log.d(tag, msg);
    record(tag, msg);
  }

  @Override
  public void i(String tag, String msg) {
    Log.i(tag, msg);
    record(tag, msg);
  }

  @Override
  public void w(String tag, String msg) {
    Log.w(tag, msg);
    record(tag, msg);
  }

  @Override
  public void e(String tag, String msg) {
    Log.e(tag, msg);
    record(tag, msg);
  }

  @Override
  public void e(String tag, String msg, Throwable t) {
    Log.e(tag, msg, t);
    // The throwable is recorded by its string form: msg load failed with an IOException whose
    // message is disk full records load failed: java.io.IOException: disk full.
    record(tag, msg + ": " + t);
  }

  @Override
  public boolean isLoggable(String tag, int level) {
    return Log.isLoggable(tag, level);
  }

  private void record(String tag, String msg) {
    if (eventLog != null) {
      eventLog.addLog(tag, msg);
    }
  }
}

/*
 * Sink contract: Logger forwards each d, i, w and e call here unchanged, and isLoggable answers
 * Logger's level queries.
 */
package com.google.android.location.utils.logging;

/**
 * A sink for the lines given to {@link Logger}. The levels of isLoggable are android.util.Log's.
 */
public interface LoggerInterface {
  void d(String tag, String msg);

  void i(String tag, String msg);

  void w(String tag, String msg);

  void e(String tag, String msg);

  void e(String tag, String msg, Throwable t);

  boolean isLoggable(String tag, int level);
}

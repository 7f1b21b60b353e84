/*
 * Static logging entry points forward every line to one sink held in a volatile field, so each
 * thread sees the latest registration. Each method reads the field once into a local and then
 * tests and uses that local. A concurrent unregister between the null check and the call therefore
 * cannot cause a NullPointerException.
 */
package com.google.android.location.utils.logging;

/**
 * Static logging facade. Lines go to the registered {@link LoggerInterface}; until one is
 * registered, and after it is unregistered, they are dropped.
 */
public class Logger {

  /**
   * Null means there is no sink; only registerLogger writes it.
   */
  private static volatile LoggerInterface logger;

  private Logger() {
  }

  /** Sets the sink; null unregisters it. */
  public static void registerLogger(LoggerInterface newLogger) {
    logger = newLogger;
  }

  public static boolean isLoggable(String tag, int level) {
    // With no sink nothing is loggable, so callers that guard costly message building skip that
    // work.
    LoggerInterface l = logger;
    return l != null && l.isLoggable(tag, level);
  }

  public static void d(String tag, String msg) {
    LoggerInterface l = logger;
    if (l != null) {
      l.d(tag, msg);
    }
  }

  public static void i(String tag, String msg) {
    LoggerInterface l = logger;
    if (l != null) {
      l.i(tag, msg);
    }
  }

  public static void w(String tag, String msg) {
    LoggerInterface l = logger;
    if (l != null) {
      l.w(tag, msg);
    }
  }

  public static void e(String tag, String msg) {
    LoggerInterface l = logger;
    if (l != null) {
      l.e(tag, msg);
    }
  }

  public static void e(String tag, String msg, Throwable t) {
    LoggerInterface l = logger;
    if (l != null) {
      l.e(tag, msg, t);
    }
  }
}

// Stand-in for the client library's debug log (com.google.gmm.debug): hands out the one logger.
package com.google.gmm.debug;

public class Log {
  private static final SimpleLogger logger = new SimpleLogger();

  public static SimpleLogger getLogger() {
    return logger;
  }
}

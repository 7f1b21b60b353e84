// Stand-in for the common client library's Config: holds the process-wide environment config.
package com.google.common;

public class Config {
  private static Config config;

  public static synchronized void setConfig(Config newConfig) {
    config = newConfig;
  }
}

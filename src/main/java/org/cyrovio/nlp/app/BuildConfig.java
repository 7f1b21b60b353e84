package org.cyrovio.nlp.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.google.android.location";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "LegacyNetworkLocation";
  public static final int VERSION_CODE = 20187;
  public static final String VERSION_NAME = "1.6.8";
}

/*
 * Builds, for a given APK, the description of the NLP a client binds to: an explicit intent naming
 * the internal service class in the caller's own package, the build's version code as the release,
 * and interface version 1 for compatibility checks.
 */
package com.google.android.location.internal;

import android.content.Context;
import android.content.Intent;

import org.cyrovio.nlp.app.BuildConfig;

/**
 * Describes an NLP that a client can bind: which APK serves it, its release, and the explicit
 * intent of its internal service.
 */
public class NlpVersionInfo {

  /** The APKs that can serve the NLP. */
  public enum NlpApk {
    ANDROID
  }

  /** The version of the INetworkLocationInternal interface this NLP serves. */
  static final int INTERFACE_VERSION = 1;

  private static final String SERVICE_CLASS =
      "com.google.android.location.internal.server.NetworkLocationService";

  public final NlpApk apk;
  public final int releaseVersion;
  public final Intent intent;
  private final int interfaceVersion;

  private NlpVersionInfo(NlpApk apk, int releaseVersion, int interfaceVersion, Intent intent) {
    this.apk = apk;
    this.releaseVersion = releaseVersion;
    this.interfaceVersion = interfaceVersion;
    this.intent = intent;
  }

  /** Describes the NLP served by the given APK; the ANDROID one is this package. */
  public static NlpVersionInfo getNlpVersionInfo(NlpApk apk, Context context) {
    // The package comes from the context, not from apk, so every NlpApk value gets the same
    // intent.
    Intent intent = new Intent().setClassName(context.getPackageName(), SERVICE_CLASS);
    return new NlpVersionInfo(apk, BuildConfig.VERSION_CODE, INTERFACE_VERSION, intent);
  }

  /** True when this NLP serves the given interface version. */
  public boolean compatible(int version) {
    // Newer requests fail: with interfaceVersion 1, compatible(1) and compatible(0) are true and
    // compatible(2) is false.
    return version <= interfaceVersion;
  }

  @Override
  public String toString() {
    return "NlpVersionInfo [apk=" + apk + ", releaseVersion=" + releaseVersion
        + ", interfaceVersion=" + interfaceVersion + ", intent=" + intent + "]";
  }
}

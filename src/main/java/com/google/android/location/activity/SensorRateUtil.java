/*
 * Tells ActivityDetectionScheduler whether sampling is possible, by asking Os for an
 * accelerometer, and how long a run lasts, derived from the samples needed and the rate asked for.
 */
package com.google.android.location.activity;

import com.google.android.location.os.Os;

/**
 * The accelerometer sampling of activity detection: whether it can run, and how long one run
 * samples at the rate it asks for.
 */
public class SensorRateUtil {
  /** The samples one detection run needs. */
  private static final int SAMPLES_PER_RUN = 100;
  /** The accelerometer rate asked for. */
  private static final int SAMPLING_RATE_HZ = 20;

  private final Os os;

  public SensorRateUtil(Os os) {
    this.os = os;
  }

  boolean canSample() {
    return os.hasAccelerometer();
  }

  /** 5 s: 100 samples at 20 Hz. */
  long getSamplingWindowMillis() {
    // 1000L keeps the product a long; integer division rounds the window down to whole
    // milliseconds.
    return SAMPLES_PER_RUN * 1000L / SAMPLING_RATE_HZ;
  }
}

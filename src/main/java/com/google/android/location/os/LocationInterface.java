package com.google.android.location.os;

/**
 * A location known to the platform.
 */
public interface LocationInterface {
  /** Milliseconds since boot at which the location was taken. */
  long getTimeSinceBoot();

  /** Accuracy in metres. */
  float getAccuracy();
}

package com.google.android.location.os;

/**
 * Source of the current time.
 */
public interface Clock {
  /** Milliseconds since the device booted, including time spent asleep. */
  long millisSinceBoot();

  /** Milliseconds since the epoch; follows the system clock, which can change. */
  long millisSinceEpoch();

  /** Epoch milliseconds of the boot: millisSinceEpoch() - millisSinceBoot(). */
  long bootTime();
}

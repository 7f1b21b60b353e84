/*
 * Pairs a possibly null value with the time it was made and the time it was last read, so callers
 * can age entries by either time.
 */
package com.google.android.location.data;

/**
 * A value with its creation time and the time it was last used, both in millis since the epoch.
 * The value may be null.
 */
public class TemporalObject<V> {
  private final V value;
  private final long creationTimeMillisSinceEpoch;
  // Updated by readers outside the caches' locks.
  private volatile long lastUsedTimeMillisSinceEpoch;

  public TemporalObject(V value, long creationTimeMillisSinceEpoch) {
    this.value = value;
    this.creationTimeMillisSinceEpoch = creationTimeMillisSinceEpoch;
    // A new object counts as used at its creation.
    this.lastUsedTimeMillisSinceEpoch = creationTimeMillisSinceEpoch;
  }

  /** Returns the value and marks it used at the given time. */
  public V get(long nowMillisSinceEpoch) {
    // The field is volatile, so a reader on another thread sees this write without taking a lock.
    lastUsedTimeMillisSinceEpoch = nowMillisSinceEpoch;
    return value;
  }

  /**
   * Reads without touching the last-used time, so inspecting an entry does not make it look
   * recently used.
   */
  public V getWithoutUpdatingLastUsedTime() {
    return value;
  }

  public long getCreationTimeInMillisSinceEpoch() {
    return creationTimeMillisSinceEpoch;
  }

  public long getLastUsedTimeInMillisSinceEpoch() {
    return lastUsedTimeMillisSinceEpoch;
  }

  public void updateLastUsedTime(long timeMillisSinceEpoch) {
    lastUsedTimeMillisSinceEpoch = timeMillisSinceEpoch;
  }
}

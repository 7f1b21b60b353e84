/*
 * Drives periodic accelerometer runs with one alarm whose ring means two things: with no run in
 * progress it starts one, taking the wake lock and rearming the alarm for the end of the sampling
 * window; with a run in progress it ends it and arms the next start. Enable, screen and travel
 * type changes all go through scheduleNextRun, which recomputes the start from the end of the last
 * run. The sampling flag keeps wake lock acquire and release paired.
 */
package com.google.android.location.activity;

import com.google.android.location.data.TravelDetectionType;
import com.google.android.location.os.Os;

/**
 * Schedules activity detection runs on alarm 2 while detection is enabled and the device has an
 * accelerometer. A run holds wake lock 2 for the sampling window of SensorRateUtil; the next run
 * starts an interval after the end of the last one: 1 minute with the screen on, 3 with it off,
 * three times as long while the device is still. Disabling cancels the alarm and ends a run.
 */
public class ActivityDetectionScheduler {
  /** The alarm id, which is also the wake lock id. */
  private static final int ALARM_ID = 2;
  private static final long SCREEN_ON_INTERVAL_MILLIS = 60 * 1000;
  private static final long SCREEN_OFF_INTERVAL_MILLIS = 3 * 60 * 1000;
  /**
   * With STILL the screen-off interval becomes 9 minutes and the screen-on one 3.
   */
  private static final int STILL_INTERVAL_FACTOR = 3;

  private final Os os;
  private final SensorRateUtil sensorRateUtil;
  private boolean enabled = false;
  private boolean screenOn = false;
  private TravelDetectionType travelType = TravelDetectionType.UNKNOWN;
  /** True while a run holds the wake lock. */
  private boolean sampling = false;
  /**
   * Base for the next start; set on enable and at the end of each run.
   */
  private long lastRunEndMillisSinceBoot;

  public ActivityDetectionScheduler(Os os, SensorRateUtil sensorRateUtil) {
    this.os = os;
    this.sensorRateUtil = sensorRateUtil;
  }

  public void activityDetectionEnabledChanged(boolean enabled) {
    // Only a change from off to on restarts the clock, so repeated enables don't push the next run
    // back.
    if (enabled && !this.enabled) {
      lastRunEndMillisSinceBoot = os.millisSinceBoot();
    }
    this.enabled = enabled;
    if (enabled) {
      scheduleNextRun();
    } else {
      // Disabling mid-run cancels the end-of-run alarm and releases the lock here, as no later
      // ring would.
      os.alarmCancel(ALARM_ID);
      if (sampling) {
        sampling = false;
        os.wakeLockRelease(ALARM_ID);
      }
    }
  }

  /** Starts a run, or ends the one in progress and schedules the next. */
  public void alarmRing(int alarmId) {
    // Rings while disabled or without an accelerometer are ignored.
    if (!enabled || !sensorRateUtil.canSample()) {
      return;
    }
    long now = os.millisSinceBoot();
    if (!sampling) {
      sampling = true;
      os.wakeLockAcquire(ALARM_ID);
      // The same alarm now marks the end of the window: 5 s at the current SensorRateUtil
      // settings.
      os.alarmReset(ALARM_ID, now + sensorRateUtil.getSamplingWindowMillis());
    } else {
      sampling = false;
      os.wakeLockRelease(ALARM_ID);
      // The next interval counts from here: with the screen on, a run ending at t starts again at
      // t + 60 s.
      lastRunEndMillisSinceBoot = now;
      scheduleNextRun();
    }
  }

  public void screenStateChanged(boolean on) {
    screenOn = on;
    scheduleNextRun();
  }

  public void travelModeDetected(TravelDetectionManager.TravelDetectionResult result) {
    travelType = result.getType();
    scheduleNextRun();
  }

  /** Does nothing while a run is in progress, as its end schedules the next. */
  private void scheduleNextRun() {
    if (!enabled || sampling || !sensorRateUtil.canSample()) {
      return;
    }
    long interval = screenOn ? SCREEN_ON_INTERVAL_MILLIS : SCREEN_OFF_INTERVAL_MILLIS;
    if (travelType == TravelDetectionType.STILL) {
      interval *= STILL_INTERVAL_FACTOR;
    }
    // The max with now keeps the alarm out of the past. Example: screen off, last run ended 5 min
    // ago, interval 3 min, so the alarm is set to now.
    os.alarmReset(ALARM_ID, Math.max(os.millisSinceBoot(), lastRunEndMillisSinceBoot + interval));
  }
}

/*
 * Tests ActivityDetectionScheduler directly against a FakeOs. After each call the test reads, from
 * the fake, the time set for alarm 2 and whether wake lock 2 is held. Time moves only when the
 * test assigns fake.boot, so every expected alarm is an offset from a captured boot value.
 */
package com.google.android.location.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.location.data.TravelDetectionType;

import host.FakeOs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ActivityDetectionScheduler's rules beyond those the program's run shows. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetectionSchedulerTest {
  /**
   * Alarm times are elapsed milliseconds, so offsets are written as multiples of this constant.
   */
  private static final long MINUTE = 60000;

  /**
   * Nothing runs without an accelerometer; only stillness slows the runs; a run in progress is
   * not moved by the screen or travel; disabling ends it and cancels the alarm.
   */
  @Test
  public void schedulingRules() throws Exception {
    FakeOs fake = new FakeOs();
    // With the accelerometer off, neither enabling nor a ring of alarm 2 sets that alarm (-1) or
    // takes its wake lock.
    fake.accelerometer = false;
    ActivityDetectionScheduler none =
        new ActivityDetectionScheduler(fake.os, new SensorRateUtil(fake.os));
    none.activityDetectionEnabledChanged(true);
    none.alarmRing(2);
    assertEquals(-1, fake.alarm(2));
    assertFalse(fake.held(2));

    fake.accelerometer = true;
    ActivityDetectionScheduler scheduler =
        new ActivityDetectionScheduler(fake.os, new SensorRateUtil(fake.os));
    // Captured before enabling, because the scheduler counts the first period from the moment
    // detection is turned on.
    long enabled = fake.boot;
    scheduler.activityDetectionEnabledChanged(true);
    scheduler.travelModeDetected(result(TravelDetectionType.IN_VEHICLE));
    // In a vehicle the device keeps the 3-minute period: enabled + 180000.
    assertEquals(enabled + 3 * MINUTE, fake.alarm(2));
    scheduler.travelModeDetected(result(TravelDetectionType.STILL));
    // A still result triples the period from the same base, so the pending alarm moves to enabled
    // + 540000 rather than 9 minutes from the latest call.
    assertEquals(enabled + 9 * MINUTE, fake.alarm(2));

    // The boot clock is moved to the alarm's time, so the ring below is on time and starts a run.
    fake.boot = enabled + 9 * MINUTE;
    scheduler.alarmRing(2);
    assertTrue(fake.held(2));
    scheduler.screenStateChanged(true);
    scheduler.travelModeDetected(result(TravelDetectionType.ON_FOOT));
    // The next alarm is the end of the run, 5000 ms after it began, whatever the screen and travel
    // calls before this line reported.
    assertEquals(fake.boot + 5000, fake.alarm(2));
    scheduler.activityDetectionEnabledChanged(false);
    // Once disabled, alarm 2 is cancelled (-1) even though a run was in progress.
    assertEquals(-1, fake.alarm(2));
    assertFalse(fake.held(2));
  }

  /**
   * Wraps a travel type in a result with a fixed 0.8 value, because the scheduler tests depend
   * only on the type.
   */
  private static TravelDetectionManager.TravelDetectionResult result(TravelDetectionType type) {
    return new TravelDetectionManager.TravelDetectionResult(type, 0.8);
  }
}

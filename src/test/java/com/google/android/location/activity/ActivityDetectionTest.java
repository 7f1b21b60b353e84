/*
 * Tests activity detection end to end through NetworkLocationService. NlpHost builds the app and
 * starts the service, and each test talks to it through its INetworkLocationInternal binder.
 * Clients' activity PendingIntents arrive as start commands. The inputs are screen broadcasts,
 * fired alarms, delivered scans and the opt-in setting. The output checked is the time
 * NlpHost.alarmAt reports for alarm 2, which awaitAlarm polls for. Wake-lock events are read from
 * the service's debug dump.
 */
package com.google.android.location.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gsf.GoogleSettingsContract;
import com.google.android.location.internal.INetworkLocationInternal;
import com.google.android.location.internal.server.NetworkLocationService;

import host.NlpHost;
import host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

/**
 * Through the internal service: activity detection runs on
 * alarm 2 for whitelisted clients, paced by the screen and the travel state the reports carry.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetectionTest {
  /**
   * Alarm offsets below are multiples of this, in elapsed milliseconds.
   */
  private static final long MINUTE = 60000;

  private Application app;
  private ServiceController<NetworkLocationService> service;
  private INetworkLocationInternal nlp;

  @Before
  public void setUp() throws Exception {
    app = NlpHost.setUp();
    // The scheduler runs nothing without an accelerometer (see ActivityDetectionSchedulerTest), so
    // the shadow SensorManager gets one before the service starts.
    shadowOf(app.getSystemService(SensorManager.class))
        .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    service = NlpHost.startInternal(app);
    // Each test gets a fresh service and binder from this setup.
    nlp = INetworkLocationInternal.Stub.asInterface(service.get().onBind(new Intent()));
  }

  /**
   * An activity client of another package is refused; one of Maps turns detection
   * on. A run (5 s, holding wake lock 2) starts 3 minutes after the last with the screen off, 1
   * with it on; turning the NLP off cancels alarm 2.
   */
  @Test
  public void detectionRunsOnAlarm2() throws Exception {
    activityClient("com.example.other");
    // Anything the refused client set off would reach the Os before this period does.
    nlp.requestLocationUpdates(600, new NlpHost.Listener(), -1);
    // Waiting for the dump entry makes sure the service has handled the work queued before it.
    // Only then does the check that alarm 2 is unset (-1) mean anything.
    NlpHost.await(() -> NlpHost.dump(nlp).contains("SET_PERIOD period=600s"));
    assertEquals(-1, NlpHost.alarmAt(app, NlpHost.ACTIVITY_ALARM));

    // Read before the Maps client is added, because alarm times count from the moment detection is
    // enabled.
    long enabled = SystemClock.elapsedRealtime();
    activityClient("com.google.android.apps.maps");
    awaitAlarm(enabled + 3 * MINUTE);
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    // Turning the screen on moves the pending alarm from enabled + 3 minutes to enabled + 1
    // minute: it is recomputed from the same base, not from now.
    awaitAlarm(enabled + MINUTE);

    // fire rings alarm 2 and returns the elapsed time of the ring; that ring starts a run whose
    // end alarm is set 5000 ms later.
    long runStart = NlpHost.fire(app, NlpHost.ACTIVITY_ALARM);
    awaitAlarm(runStart + 5000);
    // During the run wake lock 2 has been acquired and not yet released.
    assertTrue(NlpHost.dump(nlp).contains("WAKE_LOCK_ACQUIRE id=2"));
    assertFalse(NlpHost.dump(nlp).contains("WAKE_LOCK_RELEASE id=2"));
    // The second ring ends the run. With the screen still on, the next run is one minute after
    // this end.
    long runEnd = NlpHost.fire(app, NlpHost.ACTIVITY_ALARM);
    awaitAlarm(runEnd + MINUTE);
    assertTrue(NlpHost.dump(nlp).contains("WAKE_LOCK_RELEASE id=2"));
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    // Screen off sets the 3-minute period again, now counted from the end of the last run.
    awaitAlarm(runEnd + 3 * MINUTE);

    GoogleSettingsContract.Partner.putString(app.getContentResolver(),
        "network_location_opt_in", "0");
    // Turning the NLP off shows as alarm 2 being cancelled: awaitAlarm(-1) waits until alarmAt
    // returns -1.
    awaitAlarm(-1);
  }

  /**
   * Reports carry the travel state once three scans a minute apart show one (the same
   * access points, steady signals: still), and a still device is sampled three times less often.
   */
  @Test
  public void travelStateReachesReportsAndScheduler() throws Exception {
    long enabled = SystemClock.elapsedRealtime();
    activityClient("com.google.android.apps.maps");
    awaitAlarm(enabled + 3 * MINUTE);

    List<Start.Scan> scans = NlpHost.scans();
    NlpHost.Listener listener = new NlpHost.Listener();
    // A 60 s client is needed so the delivered scans produce reports whose extras can be read.
    nlp.requestLocationUpdates(60, listener, -1);
    Location first = NlpHost.deliver(app, nlp, scans.get(0), 0, listener);
    Location second = NlpHost.deliver(app, nlp, scans.get(1), MINUTE, listener);
    // The third scan reuses scan 0. The first two reports lack travelState because three scans a
    // minute apart have not yet been seen.
    Location third = NlpHost.deliver(app, nlp, scans.get(0), MINUTE, listener);
    assertFalse(first.getExtras().containsKey("travelState"));
    assertFalse(second.getExtras().containsKey("travelState"));
    assertEquals("still", third.getExtras().getString("travelState"));
    // A still device triples the 3-minute period from the same base: enabled + 9 minutes.
    awaitAlarm(enabled + 9 * MINUTE);
  }

  /** A client hands the service an activity PendingIntent of its package. */
  private void activityClient(String pkg) {
    // The action is built from the package name, so each client's PendingIntent is distinct.
    // Setting the shadow's creator package makes the service see pkg as the owner, which is what
    // the whitelist check uses.
    PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(pkg + ".ACTIVITY"), 0);
    shadowOf(pi).setCreatorPackage(pkg);
    // The platform's start of the service: the intent carries the PendingIntent under the activity
    // extra, with flags 0 and start id 1.
    service.withIntent(new Intent().putExtra(
        "com.google.android.location.internal.EXTRA_ACTIVITY_PENDING_INTENT", pi))
        .startCommand(0, 1);
  }

  private void awaitAlarm(long at) throws InterruptedException {
    // Polls until the service has set alarm 2 to exactly this time; -1 waits for the alarm to be
    // cancelled.
    NlpHost.await(() -> NlpHost.alarmAt(app, NlpHost.ACTIVITY_ALARM) == at);
  }
}

// Host steps shared by the tests of the internal NLP service: host.Start's steps, plus what the
// platform does to start that service and let its alarms go off.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.google.android.location.internal.ILocationListener;
import com.google.android.location.internal.INetworkLocationInternal;
import com.google.android.location.TestHost;
import com.google.android.location.internal.server.NetworkLocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Helpers for tests that drive the internal service through Robolectric. Progress on the service's
 * own threads is read from its debug dump, its broadcasts and the shadow alarm manager, and each
 * wait is a bounded real-time poll.
 */
public final class NlpHost {
  /**
   * Broadcast by the internal service once its Os is up; startInternal waits for it.
   */
  public static final String RESTARTED =
      "com.google.android.location.internal.server.ACTION_RESTARTED";
  /**
   * The actions of the program's alarm intents, which alarmAt matches against the saved intent of
   * each scheduled PendingIntent.
   */
  public static final String CACHE_ALARM =
      "com.google.android.location.ALARM_WAKEUP_CACHE_UPDATER";
  public static final String ACTIVITY_ALARM =
      "com.google.android.location.ALARM_WAKEUP_ACTIVITY_DETECTION";

  private NlpHost() {
  }

  /** The settings of host.Start (server, opt-in, provider enabled) for this test's application. */
  public static Application setUp() throws IOException {
    Application app = RuntimeEnvironment.getApplication();
    // The settings point at TestHost's server URI rather than at a LocationServer started here.
    Start.registerSettings(app, TestHost.serverUri());
    return app;
  }

  /**
   * The Wi-Fi of host.Start's sample scans 1 and 2 (the same access points, heard twice); the
   * cell is left out, so that reports follow only the Wi-Fi scans delivered.
   */
  public static List<Start.Scan> scans() throws IOException {
    List<Start.Scan> scans = Start.readScans(new File("stubs/host/sample-scans.txt"));
    for (Start.Scan scan : scans) {
      // Cell data is dropped from every scan read, including the ones the sub-list leaves out.
      scan.cell = null;
    }
    // A view of the first two scans; the file must hold at least two, or subList throws.
    return scans.subList(0, 2);
  }

  /**
   * Creates the internal service as bindService or startService would, and waits for its Os (its
   * restart broadcast, not that of a service started before in the test).
   */
  public static ServiceController<NetworkLocationService> startInternal(Application app)
      throws InterruptedException {
    // Clearing the recorded broadcasts first means the wait below can only match the RESTARTED
    // sent by this service.
    shadowOf(app).clearBroadcastIntents();
    ServiceController<NetworkLocationService> service = Robolectric.buildService(
        NetworkLocationService.class,
        new Intent().setClassName(app, NetworkLocationService.class.getName())).create();
    // create() returns before the Os is ready; its broadcast is the sign that it is.
    await(() -> shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(i -> RESTARTED.equals(i.getAction())));
    return service;
  }

  /**
   * host.Start's deliverScan, once the Os has handled what came before (so the scans it asked
   * for are not answered with this one); then the radio hears nothing more, and the test waits
   * until the Os has handled this scan, so no report of it is still on its way.
   */
  public static Location deliver(Application app, INetworkLocationInternal nlp, Start.Scan scan,
      long afterMillis, Listener listener) throws Exception {
    // The first settle lets work from earlier scans finish, so the results set next are not read
    // in answer to an older scan request.
    settle(app, nlp);
    Location location = Start.deliverScan(app, scan, afterMillis, listener.manager);
    // Empty results afterwards, so any later scan the service asks for finds nothing instead of
    // this scan again.
    shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<ScanResult>());
    settle(app, nlp);
    return location;
  }

  /** Waits until the Os has handled what came before: a Wi-Fi state broadcast makes the trip. */
  public static void settle(Application app, INetworkLocationInternal nlp) throws Exception {
    // Counts the WIFI_STATE_CHANGED entries in the dump, sends one more broadcast and waits for
    // the count to grow. The service handles events in order, so once this one shows, everything
    // queued before it has been handled.
    int seen = count(dump(nlp), "WIFI_STATE_CHANGED");
    app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
        .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
    await(() -> count(dump(nlp), "WIFI_STATE_CHANGED") > seen);
  }

  public static String dump(INetworkLocationInternal nlp) {
    try {
      return nlp.getDebugDump();
    } catch (RemoteException e) {
      throw new AssertionError(e);
    }
  }

  public static int count(String text, String word) {
    // word is a regular expression, and the limit of -1 keeps trailing empty strings, so a match
    // at the very end still counts: "aXbX" split on "X" gives 3 parts, which is 2 matches.
    return text.split(word, -1).length - 1;
  }

  /** Waits (real time, bounded) for the condition, running what is due on the main looper. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    // The bound is wall-clock time, not Robolectric's clock; the main looper is idled between
    // checks because the condition may depend on its tasks.
    long end = System.currentTimeMillis() + Start.WAIT_MILLIS;
    while (!holds(condition)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in " + Start.WAIT_MILLIS + " ms");
      }
      Start.idle();
      Thread.sleep(10);
    }
    // A last idle runs whatever became due when the condition was met.
    Start.idle();
  }

  /** The condition; not yet while the program's thread adds to the list it reads (broadcasts). */
  private static boolean holds(BooleanSupplier condition) {
    try {
      return condition.getAsBoolean();
    } catch (ConcurrentModificationException e) {
      // A read that overlaps an add on the program's thread counts as not met yet, and the loop
      // checks again after the next idle.
      return false;
    }
  }

  /** When (elapsed realtime) the program's alarm of the action goes off; -1 when none is set. */
  public static long alarmAt(Application app, String action) {
    for (ScheduledAlarm alarm
        : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      // Alarms without a PendingIntent are skipped, and the first match in the shadow's list is
      // returned.
      if (alarm.operation != null
          && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
        return alarm.triggerAtTime;
      }
    }
    return -1;
  }

  /** Lets the clock run to the alarm of the action, which goes off, and returns its time. */
  public static long fire(Application app, String action) {
    long at = alarmAt(app, action);
    if (at < 0) {
      throw new AssertionError("no alarm " + action);
    }
    shadowOf(Looper.getMainLooper())
        .idleFor(Duration.ofMillis(Math.max(0, at - SystemClock.elapsedRealtime())));
    return at;
  }

  /** A client's listener: what it is told lands in a host.Start manager. */
  public static class Listener extends ILocationListener.Stub {
    /**
     * Each listener has its own manager, so its locations list holds only what this client was
     * told.
     */
    public final Start.PrintingManager manager = new Start.PrintingManager();

    @Override
    public void onLocationChanged(Location location) throws RemoteException {
      manager.onReportLocation(location);
    }

    @Override
    public void onProviderDisabled() {
    }

    @Override
    public void onProviderEnabled() {
    }

    @Override
    public void onStatusChanged(int status, Bundle extras) {
    }
  }
}

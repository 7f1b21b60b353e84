/*
 * Tests the provider binder as the platform sees it. Scans delivered through Start become
 * NETWORK_PROVIDER locations, and request intervals become the period shown in the dump. Toggling
 * the network provider drives the opt-in setting and the dialog, and the dump must show the
 * internal service's debug output. Each test loads the settings and binds the provider, and
 * tearDown drops the singleton. Checks on the dump poll with TestHost.waitFor, because the period
 * reaches the locator on its own thread.
 */
package com.google.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ILocationProvider;
import android.location.provider.ProviderRequest;

import com.google.android.gsf.GoogleSettingsContract;

import host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The provider as the platform binds it: its locations, its dump, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLocationProviderTest {

  @After
  public void tearDown() throws InterruptedException {
    TestHost.dropProvider();
  }

  /** Scans become locations, the first through the server, and reach the manager. */
  @Test
  public void scansBecomeLocations() throws Exception {
    Application app = TestHost.settings();
    Start.PrintingManager manager = new Start.PrintingManager();
    Start.bindProvider(app, manager, Start.INTERVAL_MILLIS);
    // The path is relative to the working directory, so these tests must run from the project
    // root.
    List<Start.Scan> scans = Start.readScans(new File("stubs/host/sample-scans.txt"));

    // Nothing is cached yet: the server names the access points, the location lies among them.
    Location wifi = Start.deliverScan(app, scans.get(0), 0, manager);
    assertNotNull(wifi);
    assertEquals(LocationManager.NETWORK_PROVIDER, wifi.getProvider());
    // A tolerance of 0.0005 degrees is about 55 m of latitude, because the fix lies among several
    // access points rather than on any one of them.
    assertEquals(37.4222, wifi.getLatitude(), 0.0005);
    assertEquals(-122.0843, wifi.getLongitude(), 0.0005);
    assertTrue(wifi.getAccuracy() < 200);
    assertEquals("wifi", wifi.getExtras().getString("networkLocationType"));

    // An interval later, only the cell is heard: the cell the server answered for.
    Location cell = Start.deliverScan(app, scans.get(2), Start.INTERVAL_MILLIS, manager);
    assertNotNull(cell);
    // The tight 1e-6 tolerance means the cell fix carries the server's cell position unchanged.
    assertEquals(37.4235, cell.getLatitude(), 1e-6);
    assertEquals(-122.0860, cell.getLongitude(), 1e-6);
    assertEquals(900, cell.getAccuracy(), 0.5);
    assertEquals("cell", cell.getExtras().getString("networkLocationType"));
  }

  /** onSetRequest: ms to s, at least 20 s, too big for an int or no request gives MAX_VALUE. */
  @Test
  public void requestIntervalBecomesThePeriod() throws Exception {
    Application app = TestHost.settings();
    ILocationProvider provider =
        Start.bindProvider(app, new Start.PrintingManager(), Start.INTERVAL_MILLIS);
    // The first period, 60, follows from the interval passed to bindProvider.
    assertPeriod(provider, 60);
    // 45500 ms is cut to 45 s, not rounded up to 46.
    provider.setRequest(new ProviderRequest.Builder().setIntervalMillis(45500).build());
    assertPeriod(provider, 45);
    // 3000000000000 ms is 3000000000 s, above Integer.MAX_VALUE (2147483647), so the period is
    // capped at MAX_VALUE.
    provider.setRequest(new ProviderRequest.Builder().setIntervalMillis(3000000000000L).build());
    assertPeriod(provider, Integer.MAX_VALUE);
    // 5000 ms is 5 s, which is raised to the 20 s floor.
    provider.setRequest(new ProviderRequest.Builder().setIntervalMillis(5000).build());
    assertPeriod(provider, 20);
    // The empty request asks for no locations, so the period goes back to MAX_VALUE.
    provider.setRequest(ProviderRequest.EMPTY_REQUEST);
    assertPeriod(provider, Integer.MAX_VALUE);
  }

  private static void assertPeriod(ILocationProvider provider, int secs) throws Exception {
    // The trailing newline keeps 60 from also matching a longer number such as 600.
    String line = "NLP-Period is currently " + secs + "\n";
    // The dump is polled until the new period appears, then taken once more so a failure message
    // shows the text that was checked.
    TestHost.waitFor(() -> TestHost.dump(provider.asBinder()).contains(line));
    String dump = TestHost.dump(provider.asBinder());
    assertTrue(dump, dump.contains(line));
  }

  /**
   * applySettings: opted in, nothing is asked; the provider disabled stores opt-in "0"; enabled
   * again while not opted in, the dialog is started.
   */
  @Test
  public void settingsDecideTheOptIn() throws Exception {
    Application app = TestHost.settings();
    Start.bindProvider(app, new Start.PrintingManager(), Start.INTERVAL_MILLIS);
    // Opt-in is already 1 from the settings, so binding starts no dialog.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(1, optIn(app));

    LocationManager locationManager = app.getSystemService(LocationManager.class);
    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    Start.idle();
    assertEquals(0, optIn(app));
    assertNull(shadowOf(app).getNextStartedActivity());

    shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    Start.idle();
    // getNextStartedActivity consumes each intent it returns, so the earlier null results show
    // that this dialog came only from re-enabling the provider.
    Intent dialog = shadowOf(app).getNextStartedActivity();
    assertNotNull(dialog);
    assertEquals(ConfirmAlertActivity.class.getName(), dialog.getComponent().getClassName());
    // Starting the dialog leaves the stored opt-in at 0 until the user answers.
    assertEquals(0, optIn(app));
  }

  static int optIn(Application app) {
    // The default -1 is returned when the row is missing, which keeps it distinct from a stored 0
    // or 1.
    return GoogleSettingsContract.Partner.getInt(app.getContentResolver(),
        "network_location_opt_in", -1);
  }

  /**
   * The provider's dump is the internal service's debug dump: its package, the period
   * statistics and the event log.
   */
  @Test
  public void dumpShowsTheInternalService() throws Exception {
    Application app = TestHost.settings();
    ILocationProvider provider =
        Start.bindProvider(app, new Start.PrintingManager(), Start.INTERVAL_MILLIS);
    // The period reaches the locator's thread, which logs it.
    TestHost.waitFor(() -> TestHost.dump(provider.asBinder()).contains(" SET_PERIOD period=60s"));
    String dump = TestHost.dump(provider.asBinder());
    // The dump opens with the package name and then elapsedRealtime, which marks it as the
    // internal service's dump.
    assertTrue(dump, dump.startsWith(app.getPackageName() + "\nelapsedRealtime "));
    assertTrue(dump, dump.contains("\nNLP-Period is currently 60\n"));
    assertTrue(dump, dump.contains("\nNLP-Period interval 60, duration was "));
    // (?s) lets .* cross newlines, so the event-log header may appear anywhere after the start.
    assertTrue(dump, dump.matches("(?s).*\nEvent log, \\d+ entries at .*"));
    assertTrue(dump, dump.contains(" SET_PERIOD period=60s trigger=true\n"));
  }
}

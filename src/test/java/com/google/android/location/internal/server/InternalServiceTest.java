/*
 * Tests NetworkLocationService as its clients see it: binder calls on INetworkLocationInternal,
 * and start intents carrying PendingIntents. setUp gives each test a fresh service and binder, and
 * NlpHost delivers the sample scans. Results are read from each listener's manager, from the
 * dump's "NLP-Period is currently" line, and from the broadcasts Robolectric records for
 * PendingIntent clients.
 */
package com.google.android.location.internal.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gsf.GoogleSettingsContract;
import com.google.android.location.internal.INetworkLocationInternal;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;
import com.google.gmm.common.io.protocol.ProtoBufType;

import host.NlpHost;
import host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The internal NLP service's binder and its onStart. */
@RunWith(RobolectricTestRunner.class)
public class InternalServiceTest {
  /**
   * The prefix of the service's intent extras; each use appends the extra's name.
   */
  private static final String EXTRA = "com.google.android.location.internal.EXTRA_";

  private Application app;
  private ServiceController<NetworkLocationService> service;
  private INetworkLocationInternal nlp;

  @Before
  public void setUp() throws Exception {
    app = NlpHost.setUp();
    service = NlpHost.startInternal(app);
    nlp = INetworkLocationInternal.Stub.asInterface(service.get().onBind(new Intent()));
  }

  /** A client gets the locations of the scans, the last known one, a dump and RMI info. */
  @Test
  public void binderServesClients() throws Exception {
    List<Start.Scan> scans = NlpHost.scans();
    NlpHost.Listener first = new NlpHost.Listener();
    // The third argument -1 asks for no last known location at registration.
    nlp.requestLocationUpdates(60, first, -1);
    Location location = NlpHost.deliver(app, nlp, scans.get(0), 0, first);
    assertNotNull(location);
    assertEquals("cached", location.getExtras().getString("networkLocationSource"));
    assertEquals("wifi", location.getExtras().getString("networkLocationType"));
    // A binder client gets no debug protobuf in the extras.
    assertFalse(location.getExtras().containsKey("dbgProtoBuf"));

    // A second client asking for a location up to a minute old gets the last one at once.
    NlpHost.Listener second = new NlpHost.Listener();
    nlp.requestLocationUpdates(60, second, 60);
    // The last location arrives during requestLocationUpdates itself: the count is checked with no
    // wait.
    assertEquals(1, second.manager.locations.size());
    List<Location> heard = first.manager.locations;
    // It is the first client's latest location, matched by time.
    assertEquals(heard.get(heard.size() - 1).getTime(), second.manager.locations.get(0).getTime());

    // A client that cancelled hears nothing more.
    nlp.cancelLocationUpdates(first);
    int before = heard.size();
    // deliver waits on second, since first no longer hears reports.
    assertNotNull(NlpHost.deliver(app, nlp, scans.get(1), Start.INTERVAL_MILLIS, second));
    assertEquals(before, heard.size());

    String dump = nlp.getDebugDump();
    assertTrue(dump, dump.startsWith(app.getPackageName() + "\n"));
    assertTrue(dump, dump.contains("NLP-Period is currently 60"));
    assertTrue(dump, dump.contains("LOCATION_REPORT"));

    // RMI info: the location and where it came from (2: Wi-Fi), with the Wi-Fi scan it used.
    ProtoBuf rmi = parse(LocserverMessageTypes.GLOC_REQUEST_ELEMENT, nlp.getRmiInfo(location));
    // The latitude in field 1 of sub-message 3.1 is the location's latitude × 1E7, truncated by
    // the int cast.
    assertEquals((int) (location.getLatitude() * 1E7), rmi.getProtoBuf(3).getProtoBuf(1).getInt(1));
    assertEquals(3, rmi.getProtoBuf(2).getCount(2));
    ProtoBuf debug = rmi.getProtoBuf(7);
    assertEquals(2, debug.getInt(6));
    // The debug sub-message's string field 5 starts with "RMI for ".
    assertTrue(debug.getString(5).startsWith("RMI for "));

    // Opted out, the NLP stops (its period is reset), and RMI info still answers.
    GoogleSettingsContract.Partner.putString(app.getContentResolver(),
        "network_location_opt_in", "0");
    // Opted out, the period is reset to -1, distinct from the Integer.MAX_VALUE shown when no
    // listener remains.
    NlpHost.await(() -> NlpHost.dump(nlp).contains("NLP-Period is currently -1\n"));
    rmi = parse(LocserverMessageTypes.GLOC_REQUEST_ELEMENT, nlp.getRmiInfo(location));
    assertEquals(2, rmi.getProtoBuf(7).getInt(6));
  }

  /**
   * Listeners: periods are floored at 5 s, the least one is run, a client registering again is
   * replaced, and cancelled or dead clients leave.
   */
  @Test
  public void listenersSetTheLeastPeriod() throws Exception {
    NlpHost.Listener a = new NlpHost.Listener();
    NlpHost.Listener b = new NlpHost.Listener();
    nlp.requestLocationUpdates(1, a, -1);
    // The 1 s request is floored to 5.
    assertPeriod(5);
    nlp.requestLocationUpdates(30, b, -1);
    assertPeriod(5);
    nlp.requestLocationUpdates(120, a, -1);
    // a registering again with 120 replaces its 1 s entry, so the least is b's 30.
    assertPeriod(30);
    nlp.cancelLocationUpdates(b);
    // With b cancelled only a's 120 remains.
    assertPeriod(120);

    // A client whose calls fail is dropped at the next report.
    NlpHost.Listener dead = new NlpHost.Listener() {
      @Override
      public void onLocationChanged(Location location) throws RemoteException {
        throw new RemoteException("gone");
      }
    };
    nlp.requestLocationUpdates(10, dead, -1);
    assertPeriod(10);
    assertNotNull(Start.deliverScan(app, NlpHost.scans().get(0), 0, a.manager));
    // The report throws in dead's callback, so dead leaves and the period goes from 10 back to
    // 120.
    assertPeriod(120);
    // Nor is one added when it cannot take the last known location.
    nlp.requestLocationUpdates(10, dead, 60);
    // A location a few seconds old exists, so dead is handed it at registration. The call throws,
    // and dead is not added.
    assertPeriod(120);
    nlp.cancelLocationUpdates(a);
    // With no listeners left the period is Integer.MAX_VALUE.
    assertPeriod(Integer.MAX_VALUE);
  }

  /** The last known location goes only to clients asking for it, and only if young enough. */
  @Test
  public void lastKnownLocationWhenYoungEnough() throws Exception {
    NlpHost.Listener a = new NlpHost.Listener();
    nlp.requestLocationUpdates(60, a, -1);
    assertNotNull(NlpHost.deliver(app, nlp, NlpHost.scans().get(0), 0, a));
    NlpHost.Listener none = new NlpHost.Listener();
    nlp.requestLocationUpdates(60, none, -1);
    // A client passing -1 gets nothing at registration even though a location exists.
    assertEquals(0, none.manager.locations.size());

    // Two minutes on, a client wanting a location at most a minute old gets none ...
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    NlpHost.Listener young = new NlpHost.Listener();
    nlp.requestLocationUpdates(60, young, 60);
    assertEquals(0, young.manager.locations.size());
    // ... unless the Android NLP has a fresh one.
    Location androidLast = new Location(LocationManager.NETWORK_PROVIDER);
    androidLast.setLatitude(1.5);
    // Stamped with the current wall-clock time, so it counts as fresh.
    androidLast.setTime(System.currentTimeMillis());
    shadowOf(app.getSystemService(LocationManager.class))
        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, androidLast);
    // The same listener registers again, replacing its entry, and this time gets the platform's
    // location.
    nlp.requestLocationUpdates(60, young, 60);
    assertEquals(1.5, young.manager.locations.get(0).getLatitude(), 0);
  }

  /**
   * PendingIntent clients (period as a long or an int) get the locations; those asking for
   * debug information get it if their package may see Wi-Fi state. A PendingIntent without a
   * period is not taken, and a cancelled one is dropped.
   */
  @Test
  public void pendingIntentClients() throws Exception {
    // The period as a long in milliseconds: 60000 is 60 s.
    start(pendingIntent("debug", null).putExtra(EXTRA + "PERIOD_MILLIS", 60000L)
        .putExtra(EXTRA + "DEBUG_INFO", true));
    // The period as an int: 30000 ms gives the 30 s asserted below.
    Intent plain = pendingIntent("plain", null).putExtra(EXTRA + "PERIOD_MILLIS", 30000);
    start(plain);
    start(pendingIntent("nowifi", "com.example.nowifi").putExtra(EXTRA + "PERIOD_MILLIS", 60000L)
        .putExtra(EXTRA + "DEBUG_INFO", true));
    start(pendingIntent("noperiod", null));
    // The int period is taken, and 30 s is the least; the client without a period adds nothing.
    assertPeriod(30);

    NlpHost.Listener anchor = new NlpHost.Listener();
    nlp.requestLocationUpdates(60, anchor, -1);
    assertNotNull(Start.deliverScan(app, NlpHost.scans().get(0), 0, anchor.manager));
    // Broadcasts to PendingIntent clients are asynchronous, so the test waits until all three have
    // been sent one.
    NlpHost.await(() -> sent("debug").size() > 0 && sent("plain").size() > 0
        && sent("nowifi").size() > 0);
    // Only the client of this package that asked for debug information gets the debug protobuf;
    // the one created as com.example.nowifi does not.
    assertTrue(location("debug").getExtras().containsKey("dbgProtoBuf"));
    assertFalse(location("plain").getExtras().containsKey("dbgProtoBuf"));
    assertFalse(location("nowifi").getExtras().containsKey("dbgProtoBuf"));
    assertEquals("cached", location("plain").getExtras().getString("networkLocationSource"));
    assertEquals(20187, sent("plain").get(0)
        .getIntExtra(EXTRA + "RELEASE_VERSION", -1));
    assertEquals(0, sent("noperiod").size());

    // A client whose PendingIntent was cancelled is dropped at the next report.
    ((PendingIntent) plain.getParcelableExtra(EXTRA + "PENDING_INTENT")).cancel();
    assertNotNull(Start.deliverScan(app, NlpHost.scans().get(1), Start.INTERVAL_MILLIS,
        anchor.manager));
    // The send to plain's cancelled PendingIntent fails at this report, and plain is dropped. The
    // least period rises from 30 to the 60 of the rest.
    assertPeriod(60);
  }

  private void assertPeriod(int seconds) throws RemoteException {
    String dump = nlp.getDebugDump();
    // The trailing newline stops 5 from matching 50 and the like.
    assertTrue(dump, dump.contains("NLP-Period is currently " + seconds + "\n"));
  }

  /** The platform hands the service a client's start intent. */
  private void start(Intent intent) {
    // Flags 0 and start id 1, as in ActivityDetectionTest.
    service.withIntent(intent).startCommand(0, 1);
  }

  /** A start intent with a client's broadcast PendingIntent, of this package or another. */
  private Intent pendingIntent(String action, String creator) {
    // Request code and flags are 0; distinct actions keep each client's PendingIntent separate.
    PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(action), 0);
    if (creator != null) {
      // With no creator given, the PendingIntent stays with the app's own package.
      shadowOf(pi).setCreatorPackage(creator);
    }
    return new Intent().putExtra(EXTRA + "PENDING_INTENT", pi);
  }

  private List<Intent> sent(String action) {
    // Picks out the recorded broadcasts sent to one client's PendingIntent, by its action.
    return shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
  }

  private Location location(String action) {
    Bundle extras = sent(action).get(0).getExtras();
    // The location travels under KEY_LOCATION_CHANGED, the key LocationManager uses for
    // PendingIntent updates.
    return (Location) extras.get(LocationManager.KEY_LOCATION_CHANGED);
  }

  private static ProtoBuf parse(ProtoBufType type, byte[] bytes) throws IOException {
    // Parses the bytes as a ProtoBuf of the given type, so fields can be read by number.
    return new ProtoBuf(type).parse(new ByteArrayInputStream(bytes));
  }
}

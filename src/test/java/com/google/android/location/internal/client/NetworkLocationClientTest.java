/*
 * Tests NetworkLocationClient, the client library, against the internal service that TestHost
 * provides. The client is built with a 60 s period, a callback into a Start.PrintingManager and
 * the main looper. The test waits on the client's debug dump for the period the service runs,
 * delivers a sample scan, and changes the period. It then closes the client and uses a second
 * binder client to check that the closed one hears nothing more.
 */
package com.google.android.location.internal.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.google.android.location.TestHost;
import com.google.android.location.internal.INetworkLocationInternal;

import host.NlpHost;
import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The client library binds the internal service and reports its locations. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLocationClientTest {

  @Test
  public void clientReportsFollowsItsPeriodAndCloses() throws Exception {
    Application app = TestHost.settings();
    INetworkLocationInternal nlp =
        INetworkLocationInternal.Stub.asInterface(TestHost.internalService(app));
    Start.PrintingManager manager = new Start.PrintingManager();
    NetworkLocationClient client = new NetworkLocationClient(app, 60,
        location -> manager.onReportLocation(location), Looper.getMainLooper());
    // The client binds asynchronously, so waitFor polls until its dump shows the service running a
    // 60 s period.
    assertTrue(TestHost.waitFor(() -> hasPeriod(client, 60)));

    List<Start.Scan> scans = Start.readScans(new File("stubs/host/sample-scans.txt"));
    Location location = Start.deliverScan(app, scans.get(0), 0, manager);
    assertNotNull(location);
    // Sample scan 0 resolves within 0.0005 degrees of this point.
    assertEquals(37.4222, location.getLatitude(), 0.0005);
    assertEquals(-122.0843, location.getLongitude(), 0.0005);

    client.changePeriod(120);
    assertTrue(TestHost.waitFor(() -> hasPeriod(client, 120)));
    String dump = client.getDebugDump();
    assertTrue(dump, dump.startsWith(app.getPackageName() + "\n"));
    assertTrue(dump, dump.contains(" LOCATION_REPORT "));

    // Closed, the client leaves the service, and a later scan (heard by another client) does
    // not reach its listener.
    client.close();
    // A closed client has no dump and returns null.
    assertNull(client.getDebugDump());
    assertTrue(TestHost.waitFor(() -> NlpHost.dump(nlp)
        .contains("\nNLP-Period is currently " + Integer.MAX_VALUE + "\n")));
    // Lets pending deliveries finish so the count taken next includes everything sent before
    // close.
    NlpHost.settle(app, nlp);
    int heard = manager.locations.size();
    NlpHost.Listener other = new NlpHost.Listener();
    nlp.requestLocationUpdates(60, other, -1);
    // A scan one interval later still produces a location, for the other listener only.
    assertNotNull(NlpHost.deliver(app, nlp, scans.get(1), Start.INTERVAL_MILLIS, other));
    assertEquals(heard, manager.locations.size());
  }

  private static boolean hasPeriod(NetworkLocationClient client, int secs) {
    String dump = client.getDebugDump();
    // The surrounding newlines stop 60 from matching a longer number such as 600.
    return dump != null && dump.contains("\nNLP-Period is currently " + secs + "\n");
  }
}

/*
 * Runs the internal service directly, requests updates every 60 s and delivers three sample scans
 * through NlpHost. Only the first scan may reach the server, so the dump must show a single
 * GLS_QUERY. The second scan (wifi) and third scan (cell) must be located from cached data. The
 * wifi fix must lie near a reference point among the heard access points, and the cell fix must
 * sit at the cell's stored position.
 */
package com.google.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.location.internal.INetworkLocationInternal;

import host.NlpHost;
import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

/** What the server answered fills the caches, and later scans are located from them. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePositioningTest {

  @Test
  public void laterScansAreLocatedFromTheCaches() throws Exception {
    Application app = TestHost.settings();
    ServiceController<?> service = NlpHost.startInternal(app);
    INetworkLocationInternal nlp =
        INetworkLocationInternal.Stub.asInterface(service.get().onBind(new Intent()));
    NlpHost.Listener listener = new NlpHost.Listener();
    nlp.requestLocationUpdates(60, listener, -1);
    List<Start.Scan> scans = Start.readScans(new File("stubs/host/sample-scans.txt"));

    assertNotNull(NlpHost.deliver(app, nlp, scans.get(0), 0, listener));
    // The two later scans are delivered at the same offset, one interval after the first.
    Location wifi = NlpHost.deliver(app, nlp, scans.get(1), Start.INTERVAL_MILLIS, listener);
    Location cell = NlpHost.deliver(app, nlp, scans.get(2), Start.INTERVAL_MILLIS, listener);
    // The dump is taken while the service still runs, before destroy tears it down.
    String dump = nlp.getDebugDump();
    service.destroy();

    // Including the newline keeps longer event names that start the same way from being counted.
    assertEquals(1, NlpHost.count(dump, " GLS_QUERY\n"));
    assertEquals("cached", wifi.getExtras().getString("networkLocationSource"));
    assertEquals("wifi", wifi.getExtras().getString("networkLocationType"));
    float[] meters = new float[1];
    // Among the three access points heard (stubs/host/locserver.txt).
    Location.distanceBetween(wifi.getLatitude(), wifi.getLongitude(), 37.42208, -122.08423,
        meters);
    // distanceBetween wrote the metres into meters[0]; the fix must be within 40 m of the
    // reference point and claim better than 150 m accuracy.
    assertTrue(meters[0] + " m", meters[0] < 40 && wifi.getAccuracy() < 150);
    assertEquals("cached", cell.getExtras().getString("networkLocationSource"));
    assertEquals("cell", cell.getExtras().getString("networkLocationType"));
    // These are the same values the server-backed cell fix gives in NetworkLocationProviderTest,
    // now served from the cache.
    assertEquals(37.4235, cell.getLatitude(), 1e-6);
    assertEquals(-122.0860, cell.getLongitude(), 1e-6);
    assertEquals(900, cell.getAccuracy(), 0.5);
  }
}

package com.google.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.location.internal.INetworkLocationInternal;

import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

/** Job 7: what the server answered fills the caches, and later scans are located from them. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePositioningTest {

  @Test
  public void laterScansAreLocatedFromTheCaches() throws Exception {
    Application app = TestHost.settings();
    Start.PrintingManager manager = new Start.PrintingManager();
    ServiceController<?> service = TestHost.startInternalService(app, manager, 60);
    List<Start.Scan> scans = Start.readScans(new File("stubs/host/sample-scans.txt"));

    assertNotNull(Start.deliverScan(app, scans.get(0), 0, manager));
    Location wifi = Start.deliverScan(app, scans.get(1), Start.INTERVAL_MILLIS, manager);
    Location cell = Start.deliverScan(app, scans.get(2), Start.INTERVAL_MILLIS, manager);
    String dump = INetworkLocationInternal.Stub.asInterface(service.get().onBind(new Intent()))
        .getDebugDump();
    service.destroy();

    assertEquals(1, TestHost.countServerQueries(dump));
    assertEquals("cached", wifi.getExtras().getString("networkLocationSource"));
    assertEquals("wifi", wifi.getExtras().getString("networkLocationType"));
    float[] meters = new float[1];
    // Among the three access points heard (stubs/host/locserver.txt).
    Location.distanceBetween(wifi.getLatitude(), wifi.getLongitude(), 37.42208, -122.08423,
        meters);
    assertTrue(meters[0] + " m", meters[0] < 40 && wifi.getAccuracy() < 150);
    assertEquals("cached", cell.getExtras().getString("networkLocationSource"));
    assertEquals("cell", cell.getExtras().getString("networkLocationType"));
    assertEquals(37.4235, cell.getLatitude(), 1e-6);
    assertEquals(-122.0860, cell.getLongitude(), 1e-6);
    assertEquals(900, cell.getAccuracy(), 0.5);
  }
}

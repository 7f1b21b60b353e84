package com.google.android.location.internal.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.os.Looper;

import com.google.android.location.TestHost;

import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 14: the client library binds the internal service and reports its locations. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLocationClientTest {

  @Test
  public void clientReportsAndFollowsItsPeriod() throws Exception {
    Application app = TestHost.settings();
    TestHost.internalService(app);
    Start.PrintingManager manager = new Start.PrintingManager();
    NetworkLocationClient client = new NetworkLocationClient(app, 60,
        location -> manager.onReportLocation(location), Looper.getMainLooper());
    assertTrue(TestHost.waitFor(() -> hasPeriod(client, 60)));

    Location location = Start.deliverScan(app,
        Start.readScans(new File("stubs/host/sample-scans.txt")).get(0), 0, manager);
    assertNotNull(location);
    assertEquals(37.4222, location.getLatitude(), 0.0005);
    assertEquals(-122.0843, location.getLongitude(), 0.0005);

    client.changePeriod(120);
    assertTrue(TestHost.waitFor(() -> hasPeriod(client, 120)));
    String dump = client.getDebugDump();
    assertTrue(dump, dump.startsWith(app.getPackageName() + "\n"));
    assertTrue(dump, dump.contains(" LOCATION_REPORT "));
  }

  private static boolean hasPeriod(NetworkLocationClient client, int secs) {
    String dump = client.getDebugDump();
    return dump != null && dump.contains("\nNLP-Period is currently " + secs + "\n");
  }
}

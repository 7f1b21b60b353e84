/*
 * Drives NetworkLocator directly on a FakeOs, without Robolectric, and counts the server queries
 * and location reports the fake records. An empty wifi scan must send no query. Then three scans
 * of two access points, each a little over a minute apart, must each send one query. Those queries
 * get a null reply, a failed reply with unknown access points, and no reply before the third scan.
 * Only the successful reply that finally arrives yields a report, and that report's best result is
 * its wifi result.
 */
package com.google.android.location;

import static com.google.android.location.TestHost.ap;
import static com.google.android.location.TestHost.reply;
import static com.google.android.location.TestHost.unknownAp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.location.cache.PersistentState;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.WifiScan;
import com.google.android.location.os.NlpParametersState;

import host.FakeOs;

import org.junit.Test;

import java.util.Arrays;

/**
 * NetworkLocator's error paths: an empty scan neither locates nor asks the server; a failed or
 * empty server reply locates nothing and lets the next scan ask again.
 */
public class NetworkLocatorTest {
  /**
   * Access point MACs held as 48-bit longs.
   */
  private static final long AP1 = 0x001a2b3c4d01L;
  private static final long AP2 = 0x001a2b3c4d02L;

  @Test
  public void failedRepliesLocateNothingAndTheNextScanAsksAgain() throws Exception {
    FakeOs fake = new FakeOs();
    PersistentState state =
        new PersistentState(new NlpParametersState(fake.os, fake.os, p -> { }), 0);
    NetworkLocator locator = new NetworkLocator(fake.os, state, null, null,
        new Stats(fake.os, state, null), null);
    // A 60 s period; each loop step moves the boot clock 61 s, just past it, before ringing the
    // alarm.
    locator.setPeriod(60, true);
    locator.wifiStateChanged(true);
    locator.wifiScanResults(new WifiScan(fake.boot, Arrays.asList()));
    assertEquals(0, fake.glsQueries.size());

    for (int i = 1; i <= 3; i++) {
      fake.boot += 61000;
      locator.alarmRing();
      locator.wifiScanResults(new WifiScan(fake.boot, Arrays.asList(
          new WifiScan.Device(AP1, -60, "", (short) 2437),
          new WifiScan.Device(AP2, -65, "", (short) 2437))));
      // One query per scan, so a failed or missing reply never blocks the next scan from asking.
      assertEquals(i, fake.glsQueries.size());
      assertEquals(0, fake.reports.size());
      if (i == 1) {
        locator.glsQueryResponse(null);
      } else if (i == 2) {
        // Any non-zero element status counts as failure, even though the element lists both access
        // points.
        locator.glsQueryResponse(reply(23, unknownAp(AP1), unknownAp(AP2)));
      }
    }
    // The third query is answered only after the loop, with status 0 and positions for both access
    // points; their uncertainties, 12 and 18, are below the 40 that TestHost.ap names.
    locator.glsQueryResponse(reply(0, ap(AP1, 37.4223, -122.0843, 20, 80, 12),
        ap(AP2, 37.4218, -122.0837, 25, 75, 18)));
    assertEquals(1, fake.reports.size());
    NetworkLocation location = fake.reports.get(0);
    // assertSame requires the best result to be the very wifi result object.
    assertSame(location.wifiResult, location.bestResult);
  }
}

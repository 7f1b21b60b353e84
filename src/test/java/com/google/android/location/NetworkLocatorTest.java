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


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;

/**
 * The error paths under job 7: an empty scan neither locates nor asks the server; a failed or
 * empty server reply locates nothing and lets the next scan ask again.
 */
public class NetworkLocatorTest {
  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  private static final long AP1 = 0x001a2b3c4d01L;
  private static final long AP2 = 0x001a2b3c4d02L;

  @Test
  public void failedRepliesLocateNothingAndTheNextScanAsksAgain() throws Exception {
    TestHost.ScriptedOs scripted = new TestHost.ScriptedOs(folder.getRoot());
    PersistentState state =
        new PersistentState(new NlpParametersState(scripted.os, scripted.os, p -> { }), 0);
    NetworkLocator locator = new NetworkLocator(scripted.os, state, null, null,
        new Stats(scripted.os, state, null), null);
    locator.setPeriod(60, true);
    locator.wifiStateChanged(true);
    locator.wifiScanResults(new WifiScan(scripted.millisSinceBoot, Arrays.asList()));
    assertEquals(0, scripted.queries.size());

    for (int i = 1; i <= 3; i++) {
      scripted.millisSinceBoot += 61000;
      locator.alarmRing();
      locator.wifiScanResults(new WifiScan(scripted.millisSinceBoot, Arrays.asList(
          new WifiScan.Device(AP1, -60, "", (short) 2437),
          new WifiScan.Device(AP2, -65, "", (short) 2437))));
      assertEquals(i, scripted.queries.size());
      assertEquals(0, scripted.reports.size());
      if (i == 1) {
        locator.glsQueryResponse(null);
      } else if (i == 2) {
        locator.glsQueryResponse(reply(23, unknownAp(AP1), unknownAp(AP2)));
      }
    }
    locator.glsQueryResponse(reply(0, ap(AP1, 37.4223, -122.0843, 20, 80, 12),
        ap(AP2, 37.4218, -122.0837, 25, 75, 18)));
    assertEquals(1, scripted.reports.size());
    NetworkLocation location = scripted.reports.get(0);
    assertSame(location.wifiResult, location.bestResult);
  }
}

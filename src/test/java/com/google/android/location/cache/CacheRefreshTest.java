/*
 * Tests the cache refresh end to end through the internal service. One delivered scan fills the
 * caches. Then alarm 1 is fired twice, and the test checks how the service rescheduled it, what it
 * saved to nlp_params and how many GLS_DEVICE_LOCATION_QUERY entries the debug dump shows after
 * each ring.
 */
package com.google.android.location.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.android.location.internal.INetworkLocationInternal;

import host.NlpHost;
import host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/** The cache refresh on alarm 1, through the internal service. */
@RunWith(RobolectricTestRunner.class)
public class CacheRefreshTest {
  /**
   * Alarm times are elapsed milliseconds.
   */
  private static final long HOUR = 3600000;

  /**
   * Alarm 1 first fetches the NLP parameters (saved in nlp_params), then refreshes the entries
   * older than their databases with device-location queries, and is set for a day later. At the
   * next refresh the entries are current, and no query is sent (the parameters still hold: their
   * 12 hours go by the wall clock, which the host does not move).
   */
  @Test
  public void alarm1RefreshesCachedEntries() throws Exception {
    Application app = NlpHost.setUp();
    INetworkLocationInternal nlp = INetworkLocationInternal.Stub.asInterface(
        NlpHost.startInternal(app).get().onBind(new Intent()));
    NlpHost.Listener listener = new NlpHost.Listener();
    nlp.requestLocationUpdates(60, listener, -1);
    // A single scan is delivered so that its reply puts entries in the caches. The listener is
    // then cancelled, so no location requests run during the refresh.
    NlpHost.deliver(app, nlp, NlpHost.scans().get(0), 0, listener);
    nlp.cancelLocationUpdates(listener);

    long refresh = NlpHost.fire(app, NlpHost.CACHE_ALARM);
    // Alarm 1 being moved more than an hour past the ring shows the refresh has finished and set
    // its next time.
    NlpHost.await(() -> NlpHost.alarmAt(app, NlpHost.CACHE_ALARM) > refresh + HOUR);
    long next = NlpHost.alarmAt(app, NlpHost.CACHE_ALARM);
    // The next refresh must fall within ten minutes (HOUR / 6) of a day after the ring; the
    // message shows both values when it does not.
    assertTrue(next + " " + refresh, Math.abs(next - refresh - 24 * HOUR) <= HOUR / 6);
    try (DataInputStream params = new DataInputStream(
        new FileInputStream(new File(app.getFilesDir(), "nlp_params")))) {
      // nlp_params is read in the order it was written: an int, a long the test skips, then three
      // ints.
      assertEquals(1, params.readInt());
      params.readLong();
      assertEquals(3, params.readInt());
      assertEquals(3, params.readInt());
      assertEquals(50, params.readInt());
    }
    // Both the parameters fetch and the refresh of the cached entries are device-location queries,
    // so the first ring accounts for two.
    assertEquals(2, NlpHost.count(nlp.getDebugDump(), "GLS_DEVICE_LOCATION_QUERY"));

    long second = NlpHost.fire(app, NlpHost.CACHE_ALARM);
    NlpHost.await(() -> NlpHost.alarmAt(app, NlpHost.CACHE_ALARM) > second + HOUR);
    String dump = nlp.getDebugDump();
    // Only the dump after the last alarm-1 ring is searched, so queries from the first refresh are
    // not counted.
    assertEquals(0, NlpHost.count(dump.substring(dump.lastIndexOf("ALARM_RING id=1")),
        "GLS_DEVICE_LOCATION_QUERY"));
  }
}

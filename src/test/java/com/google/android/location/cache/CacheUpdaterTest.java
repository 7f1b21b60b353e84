/*
 * Drives CacheUpdater directly against a FakeOs. alarmRing(1) starts a refresh or times one out,
 * and glsDeviceLocationResponse hands the updater each reply. The test reads the queries it sent
 * from fake.deviceLocationQueries, and reads alarm 1 and wake lock 1 from the fake. setUp builds
 * the updater over a PersistentState of three access points and calls initialize before any test
 * step.
 */
package com.google.android.location.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.location.data.WifiApPosition;
import com.google.android.location.os.NlpParametersState;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;

import host.FakeOs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of CacheUpdater's refresh: its states, the replies and the timeouts. */
@RunWith(RobolectricTestRunner.class)
public class CacheUpdaterTest {
  /**
   * Refresh times are elapsed milliseconds.
   */
  private static final long HOUR = 3600000;

  private FakeOs fake;
  private NlpParametersState params;
  private CacheUpdater updater;

  /** Three cached access points of database version 0, no NLP parameters yet. */
  @Before
  public void setUp() throws Exception {
    fake = new FakeOs();
    params = new NlpParametersState(fake.os, fake.os, state -> { });
    PersistentState state = new PersistentState(params, fake.boot);
    for (long mac = 1; mac <= 3; mac++) {
      // Each entry is stored with database version 0, below the version any reply gives, so every
      // refresh selects all three.
      state.getWifiCache().insertPosition(true, mac, 0,
          new WifiApPosition(374220000, -1220841000, 30000, 80, 20000), fake.epoch);
    }
    updater = new CacheUpdater(fake.os, state, new SeenDevicesCache(fake.os, params), params);
    // Called once after construction, before the first alarm.
    updater.initialize();
  }

  /**
   * Missing or expired parameters are fetched first (10 s allowed); then the old entries go out
   * in batches of the maximum refill (one timeout for all), and success sets the next refresh a
   * day on. Fresh parameters are not fetched again.
   */
  @Test
  public void parametersFirstThenEntriesInBatches() {
    updater.alarmRing(1);
    // The first query is the parameters fetch: it has no field 4, where refresh queries carry
    // their devices (as devices() reads them).
    assertEquals(1, fake.deviceLocationQueries.size());
    assertFalse(fake.deviceLocationQueries.get(0).has(4));
    assertTrue(fake.held(1));
    // While it waits for the parameters, the updater holds wake lock 1 and sets alarm 1 10 s ahead
    // as the timeout.
    assertEquals(fake.boot + 10000, fake.alarm(1));

    // The reply's parameters end in a refill of 2, so the three entries go out as a batch of 2 and
    // then a batch of 1. One 20 s timeout is set for all batches.
    updater.glsDeviceLocationResponse(reply(0, 5, 5, 2));
    assertEquals(2, fake.deviceLocationQueries.size());
    assertEquals(2, devices(fake.deviceLocationQueries.get(1)));
    assertEquals(fake.boot + 20000, fake.alarm(1));
    updater.glsDeviceLocationResponse(reply(0));
    assertEquals(1, devices(fake.deviceLocationQueries.get(2)));
    updater.glsDeviceLocationResponse(reply(0));
    // The third reply sends no further query. The refresh has succeeded, and assertNextRefresh
    // checks for a day and a released wake lock.
    assertEquals(3, fake.deviceLocationQueries.size());
    assertNextRefresh(24);

    // An hour on, the parameters still hold: the entries (not updated by the empty replies) go
    // out at once. After 12 hours they have expired and are fetched again.
    fake.boot += HOUR;
    fake.epoch += HOUR;
    updater.alarmRing(1);
    // No parameters fetch comes first, and all entries go out again, because the empty replies
    // left them at version 0.
    assertEquals(2, devices(fake.deviceLocationQueries.get(3)));
    // Ringing while the batch waits ends it as a timeout, so the next ring starts a new refresh.
    updater.alarmRing(1);
    fake.boot += 12 * HOUR;
    fake.epoch += 12 * HOUR;
    // 13 hours after the fetch the 12-hour parameters have expired, so this refresh's latest query
    // is a parameters fetch again.
    updater.alarmRing(1);
    assertFalse(fake.deviceLocationQueries.get(fake.deviceLocationQueries.size() - 1).has(4));
  }

  /**
   * A failed reply, one without parameters, none at all (null), or the timeout while waiting for
   * the parameters, end the refresh: retried in 12 hours. So does a cache refresh timing out with
   * under 70% of its queries answered.
   */
  @Test
  public void failuresRetryInTwelveHours() {
    // A failed reply with parameters, a successful one without them, and no reply at all.
    ProtoBuf[] bad = {reply(1, 5, 5, 2), reply(0), null};
    for (ProtoBuf reply : bad) {
      updater.alarmRing(1);
      updater.glsDeviceLocationResponse(reply);
      assertNextRefresh(12);
    }
    updater.alarmRing(1);
    // The second ring is the 10 s parameters timeout, which ends the refresh like a bad reply.
    updater.alarmRing(1);
    assertNextRefresh(12);

    updater.alarmRing(1);
    updater.glsDeviceLocationResponse(reply(0, 5, 5, 2));
    // The answer to the first batch is a failure, so when the timeout rings next, under 70% of the
    // queries have been answered.
    updater.glsDeviceLocationResponse(reply(1));
    updater.alarmRing(1);
    assertNextRefresh(12);
  }

  private void assertNextRefresh(int hours) {
    // Measured from the current boot time, so the check holds after the test has moved the clock;
    // the tolerance is ten minutes.
    long next = fake.alarm(1) - fake.boot;
    assertTrue(next + " ms", Math.abs(next - hours * HOUR) <= HOUR / 6);
    assertFalse(fake.held(1));
  }

  /** A GLOC_REPLY of the status, with the parameters (wifi, cell, refill) when given. */
  private static ProtoBuf reply(int status, int... nlpParams) {
    ProtoBuf reply = new ProtoBuf(LocserverMessageTypes.GLOC_REPLY);
    reply.setInt(1, status);
    // The parameters go in nested message 5, as fields 1, 2, 3 in the order given.
    if (nlpParams.length > 0) {
      ProtoBuf p = new ProtoBuf(null);
      for (int i = 0; i < nlpParams.length; i++) {
        p.setInt(i + 1, nlpParams[i]);
      }
      reply.setProtoBuf(5, p);
    }
    return reply;
  }

  private static int devices(ProtoBuf request) {
    ProtoBuf element = request.getProtoBuf(4);
    // Adds the repeated entries in the two sub-messages of the query's field 4, counting an absent
    // sub-message as 0.
    return (element.has(1) ? element.getProtoBuf(1).getCount(4) : 0)
        + (element.has(2) ? element.getProtoBuf(2).getCount(2) : 0);
  }
}

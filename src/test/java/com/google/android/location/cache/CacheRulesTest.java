/*
 * Tests PersistentState's caches and persistence on a FakeOs, without a Robolectric runner.
 * Replies are built with TestHost's ap, cell and reply helpers and fed to
 * updateCachesFromGlsQueryResponse, and entries are read back with lookup. Save and load
 * round-trip through byte streams or the nlp_state file. The database versions that entries take
 * come from NlpParametersState, set with LocationServer.msg messages.
 */
package com.google.android.location.cache;

import static com.google.android.location.TestHost.ap;
import static com.google.android.location.TestHost.cell;
import static host.LocationServer.msg;
import static com.google.android.location.TestHost.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.android.location.data.CellStatus;
import com.google.android.location.data.LocatorResult;
import com.google.android.location.data.Position;
import com.google.android.location.data.WifiScan;
import com.google.android.location.localizer.LocatorManager;
import com.google.android.location.os.NlpParametersState;
import com.google.gmm.common.io.protocol.ProtoBuf;

import host.FakeOs;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The rules that offline positioning and persistence rest on: filling the caches from replies,
 * expiry, unreadable state.
 */
public class CacheRulesTest {
  /**
   * The access point's MAC as a number, the key wifiCache.lookup takes.
   */
  private static final long AP = 0x001a2b3c4d01L;
  /**
   * The key cellCache.lookup takes. It joins the same 310, 260, 10301, 22001 that the cell replies
   * below carry.
   */
  private static final String CELL = "310:260:10301:22001";
  private static final long HOUR = 3600000L;

  private FakeOs fake;
  private NlpParametersState params;
  private PersistentState state;

  @Before
  public void setUp() throws IOException {
    fake = new FakeOs();
    // The key that save and load below use.
    fake.key = new SecretKeySpec(new byte[32], "AES");
    // A parameters listener that does nothing, since no test here reacts to parameter changes.
    params = new NlpParametersState(fake.os, fake.os, p -> { });
    state = new PersistentState(params, 0);
  }

  private void answer(long epoch, ProtoBuf... devices) {
    // Applies a status-0 reply holding the devices as read at epoch; the entries' reading time
    // comes from this argument.
    state.updateCachesFromGlsQueryResponse(reply(0, devices), epoch);
  }

  @Test
  public void entriesCarryTheirDatabaseVersionAndRefreshesFindTheMacInField8() {
    // As the lookups below show, these parameters make new entries version 3 for Wi-Fi and 5 for
    // cells.
    params.setParameters(msg(null, 1, 3, 2, 5));
    long now = fake.epoch;
    answer(now, ap(AP, 37.4223, -122.0843, 20, 80, 12),
        cell(310, 260, 10301, 22001, 37.4235, -122.0860, 900, 70));
    assertEquals(3, state.wifiCache.lookup(AP, now).getDatabaseVersion());
    assertEquals(5, state.cellCache.lookup(CELL, now).getDatabaseVersion());

    // A refresh, as CacheUpdater asks for it: the MAC as a number only, no new entries.
    params.setParameters(msg(null, 1, 4, 2, 6));
    ProtoBuf refreshed = ap(AP, 37.4224, -122.0844, 25, 75, 12);
    refreshed.getProtoBuf(3).setString(1, "");
    // With false, the reply only updates what is already cached. AP's entry takes the new version
    // 4, latitude 374224000 (37.4224 × 1E7) and reading time now + HOUR, while AP + 1 is not
    // added.
    state.updateCachesFromGlsQueryResponse(
        reply(0, refreshed, ap(AP + 1, 37.4224, -122.0844, 25, 75, 12)), false, now + HOUR);
    CacheResult<?> entry = state.wifiCache.lookup(AP, now);
    assertEquals(4, entry.getDatabaseVersion());
    assertEquals(374224000, ((Position) entry.getPosition()).latE7);
    assertEquals(now + HOUR, entry.getReadingTime());
    assertNull(state.wifiCache.lookup(AP + 1, now));

    // Replies that failed or found nothing add nothing.
    state.updateCachesFromGlsQueryResponse(null, now);
    state.updateCachesFromGlsQueryResponse(reply(23, ap(AP + 2, 37, -122, 20, 80, 12)), now);
    assertEquals(1, state.wifiCache.size());
  }

  @Test
  public void oldEntriesAreDiscardedByWallClock() {
    long now = fake.epoch;
    // Entry ages at the purge: AP and the cell 13 hours, AP + 1 30 hours, AP + 2 50 hours, AP + 3
    // none.
    answer(now - 13 * HOUR, ap(AP, 37.4223, -122.0843, 20, 80, 12),
        cell(310, 260, 10301, 22001, 37.4235, -122.0860, 900, 70));
    answer(now - 30 * HOUR, ap(AP + 1, 37.4224, -122.0844, 20, 80, 12));
    answer(now - 50 * HOUR, ap(AP + 2, 37.4222, -122.0842, 20, 80, 12));
    answer(now, ap(AP + 3, 37.4222, -122.0842, 20, 80, 12));
    // Looking AP + 3 up eight days back makes that its last-seen time, more than a week before the
    // purge.
    state.wifiCache.lookup(AP + 3, now - 8 * 24 * HOUR);
    // The locator looks AP + 1 up now: last seen is wall-clock time, as the purge expects.
    new LocatorManager(state.cellCache, state.wifiCache, fake.os).computeLocation(
        new CellStatus(), new WifiScan(0, Collections.singletonList(
            new WifiScan.Device(AP + 1, -60, "", (short) 2437))), null);

    state.discardOldCacheEntries(now);
    // Cells go after 12 hours, Wi-Fi after 2 days, anything unseen for a week.
    assertEquals(0, state.cellCache.size());
    assertNotNull(state.wifiCache.lookup(AP, now));
    assertNotNull(state.wifiCache.lookup(AP + 1, now));
    assertNull(state.wifiCache.lookup(AP + 2, now));
    assertNull(state.wifiCache.lookup(AP + 3, now));
  }

  @Test
  public void unreadableStateLoadsAsEmptyCaches() throws Exception {
    SecretKey key = fake.key;
    long now = fake.epoch;
    answer(now, ap(AP, 37.4223, -122.0843, 20, 80, 12),
        cell(310, 260, 10301, 22001, 37.4235, -122.0860, 900, 70));
    state.lastKnown = new LocatorResult(new Position(374223000, -1220843000, 20000),
        LocatorResult.ResultStatus.OK, 50000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Saved with 1000000 as the time argument, which loading below compares against.
    state.save(out, key, 1000000);
    byte[] saved = out.toByteArray();

    // Read back in a session booted 40 s later: the report time moves back by as much.
    PersistentState loaded = new PersistentState(params, 0);
    loaded.load(new ByteArrayInputStream(saved), key, 1040000, 60000);
    assertEquals(1, loaded.wifiCache.size());
    assertEquals(1, loaded.cellCache.size());
    // The last known result's report time, 50000, moves back 40000 to 10000.
    assertEquals(10000, loaded.lastKnown.reportTime);

    // A file cut short, or of an unknown version: loading it at the start (as NetworkProvider
    // does) leaves the caches empty. (Another key: PersistenceTest.)
    byte[] version9 = saved.clone();
    // The copy with byte 1 set to 9 is the unknown-version case.
    version9[1] = 9;
    for (byte[] bad : new byte[][] {Arrays.copyOf(saved, saved.length / 2), version9}) {
      Files.write(new File(fake.os.persistentStateDir(), "nlp_state").toPath(), bad);
      // The caches are filled from the good bytes before each bad file. A load that kept earlier
      // entries would therefore fail the assertion.
      loaded.load(new ByteArrayInputStream(saved), key, 1040000, 60000);
      // Loads from the nlp_state file in the Os's persistent state directory, the file just
      // written.
      loaded.load(fake.os);
      assertEquals(0, loaded.wifiCache.size() + loaded.cellCache.size());
    }
  }
}

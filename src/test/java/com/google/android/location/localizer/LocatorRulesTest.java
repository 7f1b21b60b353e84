/*
 * Checks LocatorManager.computeLocation against one fixed server reply written into a fresh
 * PersistentState. It covers which cells and access points count as hits, misses or entries
 * without a position, and how an outlying access point is left out. It also covers how the wifi
 * estimate leans toward a strong signal, and which of the wifi, cell and server results becomes
 * bestResult. The helpers build wifi scans, and cell states timed relative to fake.boot. Each test
 * passes computeLocation only the cell status, scan or server result it needs, leaving the rest
 * null.
 */
package com.google.android.location.localizer;

import static com.google.android.location.TestHost.ap;
import static com.google.android.location.TestHost.cell;
import static com.google.android.location.TestHost.reply;
import static com.google.android.location.TestHost.unknownAp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.location.cache.PersistentState;
import com.google.android.location.data.CellState;
import com.google.android.location.data.CellStatus;
import com.google.android.location.data.GlsLocatorResult;
import com.google.android.location.data.LocatorResult;
import com.google.android.location.data.LocatorResult.ResultStatus;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.Position;
import com.google.android.location.data.WifiScan;
import com.google.android.location.os.NlpParametersState;

import host.FakeOs;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * When the caches locate a scan (hits, misses, entries without location,
 * outliers), how MaxLre orients its grid, and which result LocatorManager reports.
 */
public class LocatorRulesTest {
  // Access points around 37.4220,-122.0840: A* trusted most, L* low confidence, N* without a
  // position at the server, x* not cached. The *FAR ones lie 2 km north of the others.
  static final long A1 = 0xa1, A2 = 0xa2, A3 = 0xa3, A4 = 0xa4, A5 = 0xa5, A6 = 0xa6;
  static final long L1 = 0xb1, L2 = 0xb2, L3 = 0xb3, N1 = 0xc1, N2 = 0xc2, FAR = 0xf1,
      LOW_FAR = 0xf2;

  private FakeOs fake;
  private PersistentState state;
  private LocatorManager locator;

  @Before
  public void setUp() throws IOException {
    fake = new FakeOs();
    // The parameters listener does nothing. The locator shares the state's cell and wifi caches,
    // so the reply written below is what it reads.
    state = new PersistentState(new NlpParametersState(fake.os, fake.os, p -> { }), 0);
    locator = new LocatorManager(state.cellCache, state.wifiCache, fake.os);
    // A cell entry reads back as given: cell 11 becomes 374235000, -1220860000, 900000 mm and
    // confidence 70. Cell 12, given zero coordinates and -1, reads as NO_LOCATION. The A* entries'
    // 80 is the wifi confidence bestResultChoice refers to.
    state.updateCachesFromGlsQueryResponse(reply(0,
        ap(A1, 37.42200, -122.08400, 20, 80, 12), ap(A2, 37.42230, -122.08400, 20, 80, 12),
        ap(A3, 37.42200, -122.08360, 20, 80, 12), ap(A4, 37.42180, -122.08430, 20, 80, 12),
        ap(A5, 37.42220, -122.08440, 20, 80, 12), ap(A6, 37.42190, -122.08380, 20, 80, 12),
        ap(FAR, 37.44000, -122.08400, 20, 80, 12), ap(LOW_FAR, 37.44000, -122.08400, 60, 40, 60),
        ap(L1, 37.42200, -122.08400, 60, 40, 60), ap(L2, 37.42240, -122.08410, 60, 40, 60),
        ap(L3, 37.42190, -122.08360, 60, 40, 60), unknownAp(N1), unknownAp(N2),
        cell(310, 260, 1, 11, 37.4235, -122.0860, 900, 70), cell(310, 260, 1, 12, 0, 0, -1, 0),
        cell(310, 260, 1, 13, 37.4198, -122.0802, 1200, 65),
        cell(310, 260, 1, 14, 37.6000, -122.0840, 2000, 90),
        cell(310, 260, 1, 15, 37.6000, -122.0840, 2000, 60),
        cell(310, 260, 1, 16, 37.6000, -122.0840, 2000, 80),
        cell(310, 260, 1, 17, 37.4221, -122.0841, 10, 70)), fake.epoch);
  }

  /**
   * Pairs are a MAC as Long and an RSSI as Integer. The cast fails on a MAC written as an int
   * literal, hence the L suffixes. Every device gets an empty SSID and 2437.
   */
  static WifiScan scan(long time, Object... macsAndRssis) {
    List<WifiScan.Device> devices = new ArrayList<WifiScan.Device>();
    for (int i = 0; i < macsAndRssis.length; i += 2) {
      devices.add(new WifiScan.Device((Long) macsAndRssis[i], (Integer) macsAndRssis[i + 1],
          "", (short) 2437));
    }
    return new WifiScan(time, devices);
  }

  static CellState cellState(long time, final int cid) {
    // An anonymous subclass sets the protected identity fields in an instance initializer. Every
    // cell has MCC 310, MNC 260 and LAC 1, matching the cached cells.
    return new CellState(time) {
      {
        mMcc = 310;
        mMnc = 260;
        mLac = 1;
        mCid = cid;
      }
    };
  }

  /** The status with the given cells seen in this order, the last being the serving one. */
  private CellStatus cells(long age, int... cids) {
    CellStatus status = new CellStatus();
    for (int cid : cids) {
      // Only the first cell gets the given age, and each later one is seen at fake.boot. So
      // cells(10000, 13, 11) has 13 seen 10 s ago and 11 serving now.
      status.setPrimary(cellState(fake.boot - age, cid));
      age = 0;
    }
    return status;
  }

  private ResultStatus wifi(Object... macsAndRssis) {
    // Only a scan is passed, timed 0; the cell status and server result are null.
    return locator.computeLocation(null, scan(0, macsAndRssis), null).wifiResult.status;
  }

  /**
   * Converts the E7 coordinates to degrees before measuring.
   */
  static double meters(Position p, double lat, double lng) {
    return LocalizerUtil.accurateDistanceMeters(p.latE7 / 1e7, p.lngE7 / 1e7, lat, lng);
  }

  @Test
  public void cellCacheHitMissAndNoLocation() {
    LocatorResult hit = locator.computeLocation(cells(0, 11), null, null).cellResult;
    assertEquals(ResultStatus.OK, hit.status);
    assertEquals(374235000, hit.position.latE7);
    assertEquals(-1220860000, hit.position.lngE7);
    assertEquals(900000, hit.position.accuracyMm);
    assertEquals(70, hit.position.confidence);
    // Cell 12 is cached without a position and gives NO_LOCATION; cell 99 is absent and gives
    // CACHE_MISS.
    assertEquals(ResultStatus.NO_LOCATION,
        locator.computeLocation(cells(0, 12), null, null).cellResult.status);
    assertEquals(ResultStatus.CACHE_MISS,
        locator.computeLocation(cells(0, 99), null, null).cellResult.status);
    // A CellState with no identity set also gives NO_LOCATION, not a miss.
    CellStatus invalid = new CellStatus();
    invalid.setPrimary(new CellState(fake.boot));
    assertEquals(ResultStatus.NO_LOCATION,
        locator.computeLocation(invalid, null, null).cellResult.status);

    // A cell seen in the last 30 s joins the centroid; the lowest confidence counts.
    Position both = locator.computeLocation(cells(10000, 13, 11), null, null).cellResult.position;
    // The centroid of cells 13 and 11: (37.4198 + 37.4235) / 2 = 37.42165 and (-122.0802 -
    // 122.0860) / 2 = -122.0831, matched in E7 within 1.
    assertEquals(374216500, both.latE7, 1);
    assertEquals(-1220831000, both.lngE7, 1);
    assertEquals(65, both.confidence);
    // The merged accuracy must exceed 1200000 mm, the larger of the two cells' own.
    assertTrue(both.accuracyMm > 1200000);
    // At 40 s, cell 13 falls outside the 30 s window, so only cell 11's latitude remains.
    Position recentOnly =
        locator.computeLocation(cells(40000, 13, 11), null, null).cellResult.position;
    assertEquals(374235000, recentOnly.latE7);
  }

  @Test
  public void wifiNeedsEnoughCacheHits() {
    Long x1 = 0xe1L, x2 = 0xe2L, x3 = 0xe3L, x4 = 0xe4L, x5 = 0xe5L, x6 = 0xe6L;
    // One hit carries one miss but not two, and five hits carry six misses where four hits do not
    // carry five.
    assertEquals(ResultStatus.OK, wifi(A1, -60, x1, -70));
    assertEquals(ResultStatus.CACHE_MISS, wifi(A1, -60, x1, -70, x2, -70));
    assertEquals(ResultStatus.OK, wifi(A1, -60, A2, -60, A3, -60, A4, -60, A5, -60,
        x1, -70, x2, -70, x3, -70, x4, -70, x5, -70, x6, -70));
    assertEquals(ResultStatus.CACHE_MISS, wifi(A1, -60, A2, -60, A3, -60, A4, -60,
        x1, -70, x2, -70, x3, -70, x4, -70, x5, -70));
    // Entries the server had no position for count neither as hits nor as misses.
    assertEquals(ResultStatus.OK, wifi(A1, -60, N1, -60, N2, -60));
    assertEquals(ResultStatus.NO_LOCATION, wifi(N1, -60, N2, -60));
    assertEquals(ResultStatus.CACHE_MISS, wifi(N1, -60, x1, -60));
    // An empty cell status and an empty scan give NO_LOCATION on both sides and no best result.
    NetworkLocation empty = locator.computeLocation(new CellStatus(), scan(0), null);
    assertEquals(ResultStatus.NO_LOCATION, empty.wifiResult.status);
    assertEquals(ResultStatus.NO_LOCATION, empty.cellResult.status);
    assertNull(empty.bestResult);
  }

  @Test
  public void outlyingAccessPointIsLeftOut() {
    // MaxLre (trusted access points) and circle intersection (low confidence ones).
    Position maxLre = locator.computeLocation(null,
        scan(0, A1, -60, A2, -60, A3, -60, FAR, -60), null).wifiResult.position;
    // The point is the mean of A1, A2 and A3 (37.42210, -122.0838667). Averaging in FAR as well
    // would move the latitude to 37.426575, about 500 m north.
    assertTrue(meters(maxLre, 37.4221, -122.0839) + " m",
        meters(maxLre, 37.4221, -122.0839) < 60);
    Position circles = locator.computeLocation(null,
        scan(0, L1, -60, L2, -60, L3, -60, LOW_FAR, -60), null).wifiResult.position;
    // The low-confidence set is held to a looser 100 m around the same point.
    assertTrue(meters(circles, 37.4221, -122.0839) + " m",
        meters(circles, 37.4221, -122.0839) < 100);
  }

  @Test
  public void maxLreMovesTowardsTheStrongAccessPoint() {
    // A2 lies north of A1, A3 east of it.
    Position north = locator.computeLocation(null, scan(0, A1, -85, A2, -40, A3, -85), null)
        .wifiResult.position;
    // Both bounds are the plain mean of A1, A2 and A3, 37.42210 and -122.0838667. The estimate
    // must pass that mean toward the strong access point.
    assertTrue(north.latE7 / 1e7 + " north?", north.latE7 > 374221000);
    Position east = locator.computeLocation(null, scan(0, A1, -85, A2, -85, A3, -40), null)
        .wifiResult.position;
    assertTrue(east.lngE7 / 1e7 + " east?", east.lngE7 > -1220838667);
  }

  @Test
  public void bestResultChoice() {
    WifiScan aps = scan(0, A1, -60, A2, -60, A3, -60);
    // Consistent: the better accuracy wins.
    NetworkLocation near = locator.computeLocation(cells(0, 11), aps, null);
    // Cell 11, at 900 m accuracy, loses to the wifi fix, while cell 17, at 10 m, beats it.
    assertSame(near.wifiResult, near.bestResult);
    NetworkLocation sharpCell = locator.computeLocation(cells(0, 17), aps, null);
    assertSame(sharpCell.cellResult, sharpCell.bestResult);
    // 20 km apart: the higher confidence wins (wifi has 80), wifi on a tie.
    NetworkLocation trustedCell = locator.computeLocation(cells(0, 14), aps, null);
    // Cells 14, 15 and 16 sit at 37.6000, about 20 km north of the fix, with confidences 90, 60
    // and 80 against wifi's 80.
    assertSame(trustedCell.cellResult, trustedCell.bestResult);
    NetworkLocation doubtfulCell = locator.computeLocation(cells(0, 15), aps, null);
    assertSame(doubtfulCell.wifiResult, doubtfulCell.bestResult);
    NetworkLocation tie = locator.computeLocation(cells(0, 16), aps, null);
    assertSame(tie.wifiResult, tie.bestResult);
    // The server's result only when neither cache locates.
    GlsLocatorResult gls = new GlsLocatorResult(new Position(374300000, -1220900000, 30000),
        ResultStatus.OK, 0, null);
    // Cell 99 and MAC 0xe1 are both cache misses, so the server's result object itself becomes
    // bestResult.
    assertSame(gls, locator.computeLocation(cells(0, 99), scan(0, 0xe1L, -60), gls).bestResult);
    NetworkLocation cached = locator.computeLocation(cells(0, 11), aps, gls);
    // When the caches locate, an OK server result is passed over.
    assertSame(cached.wifiResult, cached.bestResult);
  }
}

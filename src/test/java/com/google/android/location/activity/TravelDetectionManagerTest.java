/*
 * Feeds TravelDetectionManager synthetic Wi-Fi scans and cell histories and checks the type of
 * each result. The clock is the FakeOs boot time, which both at helpers set before calling
 * detectTravelType. This lets the manager see each scan at a chosen second after the test's start.
 * The manager's Wi-Fi cache comes from a PersistentState built without parameters.
 */
package com.google.android.location.activity;

import static com.google.android.location.data.TravelDetectionType.IN_VEHICLE;
import static com.google.android.location.data.TravelDetectionType.STILL;
import static com.google.android.location.data.TravelDetectionType.UNKNOWN;
import static org.junit.Assert.assertEquals;

import com.google.android.location.cache.PersistentState;
import com.google.android.location.data.CellLocatorResult;
import com.google.android.location.data.CellState;
import com.google.android.location.data.CellStatus;
import com.google.android.location.data.LocatorResult.ResultStatus;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.Position;
import com.google.android.location.data.TravelDetectionType;
import com.google.android.location.data.WifiScan;

import host.FakeOs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** TravelDetectionManager: when a result is unknown and when it is known. */
@RunWith(RobolectricTestRunner.class)
public class TravelDetectionManagerTest {
  /**
   * Shared by the at helpers, which each test sets up first.
   */
  private FakeOs fake;
  /**
   * The boot time at the start of the test; at(second, ...) counts seconds from here.
   */
  private long start;
  private TravelDetectionManager manager;

  /**
   * Unknown until three scans stored 55 s apart; a known result stands in for unknown ones for
   * 6 minutes; a change of type within 50 s of the last change is held back.
   */
  @Test
  public void unknownAndKnownResults() throws Exception {
    fake = new FakeOs();
    start = fake.boot;
    manager = new TravelDetectionManager(new PersistentState(null, 0).getWifiCache(), fake.os);
    // The scan at 30 s is too soon after the one at 0 to count. By 60 s there are still only two
    // scans 55 s apart, so every result so far is UNKNOWN.
    assertEquals(UNKNOWN, at(0, 1, 2, 3));
    assertEquals(UNKNOWN, at(30, 1, 2, 3));
    assertEquals(UNKNOWN, at(60, 1, 2, 3));
    // At 115 s there are three stored scans of the same access points (0, 60 and 115 s), and the
    // result is STILL.
    assertEquals(STILL, at(115, 1, 2, 3));
    // A scan with no access points gives an unknown result. The STILL from 85 s earlier stands in
    // for it, being within 6 minutes.
    assertEquals(STILL, at(200));
    // 476 s is 361 s after the STILL result, one second past the 6 minutes, so UNKNOWN comes
    // through.
    assertEquals(UNKNOWN, at(115 + 361));

    // A new set of access points gives no known result yet.
    assertEquals(UNKNOWN, at(480, 4, 5, 6));
    // A second set that shares no access point with the one before reads as a vehicle.
    assertEquals(IN_VEHICLE, at(540, 7, 8, 9));
    // 20 s later the scans would say on foot (a new AP set overlapping the one before).
    assertEquals(UNKNOWN, at(560, 4, 5, 6, 7));
  }

  /** With no Wi-Fi to go by, four cells seen within five minutes tell a vehicle. */
  @Test
  public void cellsAloneTellAVehicle() throws Exception {
    fake = new FakeOs();
    manager = new TravelDetectionManager(new PersistentState(null, 0).getWifiCache(), fake.os);
    CellStatus cells = new CellStatus();
    // Cell 1 is stamped 6 minutes before now, outside the five-minute window. So cells 2 to 4 give
    // only three recent cells (UNKNOWN), and cell 5 makes four (IN_VEHICLE).
    cells.setPrimary(cell(1, fake.boot - 6 * 60000));
    for (int cid = 2; cid <= 4; cid++) {
      cells.setPrimary(cell(cid, fake.boot));
    }
    assertEquals(UNKNOWN, at(cells));
    cells.setPrimary(cell(5, fake.boot));
    assertEquals(IN_VEHICLE, at(cells));
  }

  /**
   * Builds a cell-only location at the current boot time. Passing no Wi-Fi scan leaves the cell
   * history in cells as the only evidence.
   */
  private TravelDetectionType at(CellStatus cells) {
    CellLocatorResult result = new CellLocatorResult(
        new Position(374220000, -1220841000, 900000), ResultStatus.OK, fake.boot, cells, null);
    // The same cell result fills both cell slots of the NetworkLocation; the Wi-Fi arguments are
    // null.
    return manager.detectTravelType(new NetworkLocation(result, null, result, null), null)
        .getType();
  }

  /**
   * Cells differ only in cid: the anonymous subclass's initializer sets the inherited fields, with
   * the same LAC, MCC and MNC for all.
   */
  private static CellState cell(int cid, long time) {
    return new CellState(time) {
      {
        mCid = cid;
        mLac = 10301;
        mMcc = 310;
        mMnc = 260;
      }
    };
  }

  /** A scan of the access points (all at -60 dBm) at the second, and its result. */
  private TravelDetectionType at(long second, long... macs) {
    // Moves the fake's boot clock to the scan's time, so the scan timestamp and the manager's
    // clock agree.
    fake.boot = start + second * 1000;
    List<WifiScan.Device> devices = new ArrayList<WifiScan.Device>();
    for (long mac : macs) {
      // Every device gets the same signal, name and frequency, so only the set of MACs and the
      // timing vary between scans.
      devices.add(new WifiScan.Device(mac, -60, "", (short) 2437));
    }
    return manager.detectTravelType(null, new WifiScan(fake.boot, devices)).getType();
  }
}

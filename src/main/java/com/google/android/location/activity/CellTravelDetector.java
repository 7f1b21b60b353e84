/*
 * Guesses in-vehicle travel from how many distinct cells the phone used recently. It counts the
 * primary cell plus history cells within five minutes of the result's report time that differ by
 * CID and LAC, and maps four or more to IN_VEHICLE with a confidence growing by 0.1 per extra
 * cell; anything else, including a null result, status or primary, gives UNKNOWN_RESULT.
 */
package com.google.android.location.activity;

import com.google.android.location.data.CellLocatorResult;
import com.google.android.location.data.CellState;
import com.google.android.location.data.TravelDetectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Travel from cells alone: at least 4 different cells (the primary and the cells it took over
 * from) within 5 minutes of the result means a vehicle. Fewer tells nothing, as a phone at rest
 * may hop between two cells.
 */
class CellTravelDetector {
  private static final long WINDOW_MILLIS = 5 * 60 * 1000;
  private static final int MIN_CELLS_IN_VEHICLE = 4;

  /** cellResult may be null. */
  TravelDetectionManager.TravelDetectionResult detectTravelType(CellLocatorResult cellResult) {
    if (cellResult == null || cellResult.cellStatus == null
        || cellResult.cellStatus.getPrimary() == null) {
      return TravelDetectionManager.UNKNOWN_RESULT;
    }
    List<CellState> cells = new ArrayList<CellState>();
    cells.add(cellResult.cellStatus.getPrimary());
    for (CellState cell : cellResult.cellStatus.getHistory()) {
      // A cell whose CID and LAC match one already listed is not counted twice, whatever its time.
      boolean counted = false;
      for (CellState c : cells) {
        counted |= c.sameCidLac(cell);
      }
      // Age is measured against the result's reportTime, not the current time.
      if (!counted && cellResult.reportTime - cell.getTime() < WINDOW_MILLIS) {
        cells.add(cell);
      }
    }
    if (cells.size() < MIN_CELLS_IN_VEHICLE) {
      return TravelDetectionManager.UNKNOWN_RESULT;
    }
    // Example: 4 cells give 0.5, 6 cells give 0.5 + 0.1 * 2 = 0.7.
    return new TravelDetectionManager.TravelDetectionResult(TravelDetectionType.IN_VEHICLE,
        0.5 + 0.1 * (cells.size() - MIN_CELLS_IN_VEHICLE));
  }
}

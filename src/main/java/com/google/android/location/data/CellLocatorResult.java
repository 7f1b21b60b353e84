/*
 * Adds to a LocatorResult the cell status it was computed from and the cached cell positions used,
 * so later code such as CellTravelDetector can reread the primary and history cells along with the
 * report time.
 */
package com.google.android.location.data;

import java.util.Map;

/**
 * The result of locating from the cell towers, with the cell status it was computed from and the
 * cached positions of the cells that were found.
 */
public class CellLocatorResult extends LocatorResult {

  /**
   * May be null; NetworkLocation.getCellResultPrimary and CellTravelDetector check for that.
   */
  public final CellStatus cellStatus;
  /** Cached positions by cell cache key. */
  public final Map<String, Position> cellCacheContent;

  public CellLocatorResult(Position position, ResultStatus status, long reportTime,
      CellStatus cellStatus, Map<String, Position> cellCacheContent) {
    super(position, status, reportTime);
    this.cellStatus = cellStatus;
    this.cellCacheContent = cellCacheContent;
  }
}

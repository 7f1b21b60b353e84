package com.google.android.location.localizer;

import com.google.android.location.cache.CacheResult;
import com.google.android.location.cache.PersistentState;
import com.google.android.location.cache.TemporalCache;
import com.google.android.location.data.CellLocatorResult;
import com.google.android.location.data.CellState;
import com.google.android.location.data.CellStatus;
import com.google.android.location.data.LocatorResult;
import com.google.android.location.data.Position;
import com.google.android.location.utils.logging.Logger;
import com.google.android.location.os.Os;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Determines a location estimate based on cell information.
 * <p>
 * This class uses the cache of cell positions to generate location estimates.
 * <p>
 * One requirement for this class is the use of the Os class to obtain the
 * time since boot.
 */
public class CellLocator {

  private static final String TAG = "CellLocator";

  /**
   * Accumulates the positions of the cells used for the estimate.
   */
  private final LocationCentroid centroid = new LocationCentroid();

  /**
   * The cache of position data.
   */
  private final TemporalCache<String, Position> cache;

  /**
   * The operating system object.
   */
  private final Os os;

  /**
   * Creates a new CellLocator.
   * 
   * @param cache cache of position data
   * @param os the operating system object
   */
  public CellLocator(TemporalCache<String, Position> cache, Os os) {
    this.cache = cache;
    this.os = os;
  }

  /**
   * Computes a location estimate from a cell status object.
   * In practice, this will be called with a status object in which the primary
   * cell includes data for a handset that is on the current cell, as well as
   * historical information on previous cells that the handset passed through
   * recently.
   *
   * @param status a cell status object which contains recent information on the
   * network configuration
   * @return a CellLocatorResult object
   */
  public CellLocatorResult computeLocation(CellStatus status) {
    // The 30 s window for historical cells is measured from this time; the returned result is
    // stamped with a second, later reading.
    long requestTime = os.millisSinceBoot();
    CellState primaryCellState = null;
    List<CellState> historicalCellStates = null;
    if (status != null) {
      primaryCellState = status.getPrimary();
      historicalCellStates = status.getHistory();
    }
    // Holds every looked-up cell that has a GLS result, even one with an invalid position. It is
    // returned on every path and is empty when the primary cell is missing or invalid.
    Map<String, Position> cellCacheContent = new HashMap<String, Position>();

    LocatorResult.ResultStatus resultStatus;
    Position result = null;

    // A valid primary cell is required to compute a location.
    if (primaryCellState != null && primaryCellState.isValid()) {
      // The centroid is shared across calls, so it must be cleared before the primary cell is
      // added; one instance serves one computation at a time.
      centroid.reset();
      CacheResult<Position> primaryLookupResult =
          findInCache(primaryCellState, cellCacheContent);
      // Null also covers a cached entry that has no GLS result.
      if (primaryLookupResult == null) {
        Logger.d(TAG, "Primary cell miss in cache. Need server request.");
        resultStatus = LocatorResult.ResultStatus.CACHE_MISS;
      } else if (!primaryLookupResult.getPosition().isValid()) {
        Logger.d(TAG, "Primary cell is in cache with no location.");
        resultStatus = LocatorResult.ResultStatus.NO_LOCATION;
      } else {
        // Cell location is available.
        centroid.addLocation(primaryLookupResult.getPosition());
        // Now consider historical information if it exists
        if (historicalCellStates != null) {
          // A history entry for the primary cell itself calls addLocation a second time, while the
          // map keeps one entry per key.
          for (CellState cs : historicalCellStates) {
            // Consider only quite recent historical cells
            if ((requestTime - cs.getTime()) < 30 * 1000) {
              CacheResult<Position> cachedResult =
                  findInCache(cs, cellCacheContent);
              if (cachedResult != null
                  && cachedResult.getPosition().isValid()) {
                centroid.addLocation(cachedResult.getPosition());
              }
            }
          }
        }
        result = new Position(
            LocalizerUtil.degreesToE7(centroid.getCentroidLat()),
            LocalizerUtil.degreesToE7(centroid.getCentroidLng()),
            LocalizerUtil.metersToMm(centroid.getAccuracy()),
            centroid.getConfidence());
        // A centroid at exactly (0, 0), or one wider than 10 km, is dropped here.
        if (LocalizerUtil.hasSaneValues(result)) {
          Logger.d(TAG, "Found cell location: " + result);
          resultStatus = LocatorResult.ResultStatus.OK;
        } else {
          Logger.w(TAG, "Cell location had non-sane values");
          result = null;
          resultStatus = LocatorResult.ResultStatus.NO_LOCATION;
        }
      }
    } else {
      resultStatus = LocatorResult.ResultStatus.NO_LOCATION;
    }
    return new CellLocatorResult(result, resultStatus, os.millisSinceBoot(),
        status, cellCacheContent);
  }

  /**
   * Looks up a cell in the cache. Returns the result and places its position
   * in the provided map if the cache holds a GLS result for it, otherwise
   * returns null.
   */
  private CacheResult<Position> findInCache(CellState cellState,
      Map<String, Position> cellCacheContent) {
    String cellKey = PersistentState.getCellCacheKey(
        cellState.getMcc(), cellState.getMnc(), cellState.getLac(),
        cellState.getCid());
    CacheResult<Position> result = cache.lookup(cellKey, os.millisSinceEpoch());
    // Entries without a GLS result count as a miss and are left out of the map.
    if (result != null && result.hasGlsResult()) {
      cellCacheContent.put(cellKey, result.getPosition());
    } else {
      result = null;
    }
    return result;
  }
}

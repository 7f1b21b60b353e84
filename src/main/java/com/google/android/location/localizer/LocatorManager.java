package com.google.android.location.localizer;

import com.google.android.location.cache.TemporalCache;
import com.google.android.location.data.CellLocatorResult;
import com.google.android.location.data.CellStatus;
import com.google.android.location.data.GlsLocatorResult;
import com.google.android.location.data.LocatorResult;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.Position;
import com.google.android.location.data.WifiApPosition;
import com.google.android.location.data.WifiLocatorResult;
import com.google.android.location.data.WifiScan;
import com.google.android.location.os.Os;

import java.util.Collections;
import java.util.List;

/**
 * Takes an input cell status and wifi scan result to compute a network location.
 */
public class LocatorManager {

  /**
   * WiFi-based location computation class.
   */
  private final WifiLocator wifiLocator;

  /**
   * Cell-based location computation class.
   */
  private final CellLocator cellLocator;

  /**
   * Creates a new LocatorManager.
   *
   * <p>
   * This method does not take in profile data, so it loads the metric model
   * from the raw resource provided by the Os.
   *
   * @param cellCache the temporal cache of cell IDs
   * @param wifiCache the temporal cache of wifi APs
   * @param os an operation system abstraction
   */
  public LocatorManager(TemporalCache<String, Position> cellCache,
      TemporalCache<Long, WifiApPosition> wifiCache, Os os) {

    // The metric model is read from the Os raw resource on every construction, and its signal
    // distribution configures the MaxLre localizer.
    List<DistanceDist> platformProfile =
        MetricModel.fromStream(os.openMetricModelRawResource()).
        getSignalDistribution();

    MaxLreLocalizer maxLreLocalizer = new MaxLreLocalizer(platformProfile);
    WifiLocationEstimator wifiLocationEstimator = new WifiLocationEstimator();
    this.wifiLocator = new WifiLocator(wifiLocationEstimator, maxLreLocalizer,
        wifiCache, os);
    this.cellLocator = new CellLocator(cellCache, os);
  }

  /**
   * Computes a location estimate based on input cell and wifi data, as well as
   * any location the server may have reported.
   *
   * @param cellStatus description of current and possibly historical cell
   *     network status
   * @param wifiScan a WifiScan object describing the wifi APs seen on handset
   * @param glsLocatorResult a GlsLocatorResult object describing a location
   *     returned from GLS. Set to null if this result is not available.
   * @return a NetworkLocation object
   */
  public NetworkLocation computeLocation(CellStatus cellStatus, WifiScan wifiScan,
      GlsLocatorResult glsLocatorResult) {
    final WifiLocatorResult bestWifiLocatorResult;
    final CellLocatorResult cellLocatorResult;

    // Compute wifi based location results.
    WifiScan glsWifiScan = (
        glsLocatorResult == null
        ? null : glsLocatorResult.wifiScan);
    bestWifiLocatorResult =
        doWifiLookup(wifiScan, glsWifiScan);

    // Compute cell based location results.
    cellLocatorResult = cellLocator.computeLocation(cellStatus);

    // Select the best of wifi and cell results.
    LocatorResult bestLocatorResult =
        selectBestResult(bestWifiLocatorResult, cellLocatorResult);

    // If neither wifi nor cell results are available, use gls result.
    if (bestLocatorResult == null
        && glsLocatorResult != null
        && glsLocatorResult.status == LocatorResult.ResultStatus.OK) {
      bestLocatorResult = glsLocatorResult;
    }

    // The best result is null when no source is OK. The wifi, cell and GLS results are passed
    // through in every case.
    return new NetworkLocation(bestLocatorResult, bestWifiLocatorResult,
        cellLocatorResult, glsLocatorResult);
  }

  /**
   * Computes a wifi location from the handset scan, falling back to the scan
   * of the GLS result if the first attempt does not succeed.
   */
  private WifiLocatorResult doWifiLookup(WifiScan wifiScan,
      WifiScan glsScan) {
    WifiLocatorResult bestWifiResult = wifiLocator.computeLocation(
        Collections.singletonList(wifiScan));
    // The scans are compared by reference, so an equal but distinct GLS scan is still retried. The
    // retry result replaces the first one even if it is also not OK.
    if (
        bestWifiResult.status != LocatorResult.ResultStatus.OK
        && wifiScan != glsScan
        && glsScan != null) {
      // See if the GLS located wifis can do any better.
      bestWifiResult = wifiLocator.computeLocation(
          Collections.singletonList(glsScan));
    }
    return bestWifiResult;
  }

  /**
   * Takes the best wifi-based and cell-based location results and decides
   * which one (if any) should be used as a final position.
   * <p>
   * If both are available and consistent, the one with the better accuracy
   * is used; if they are inconsistent, the one with the higher confidence is
   * used. Wifi wins ties.
   *
   * @param bestWifiResult best result as determined from wifi info
   * @param cellResult best result as determined from cell info
   * @return the best overall LocatorResult
   */
  private LocatorResult selectBestResult(
      LocatorResult bestWifiResult,
      LocatorResult cellResult) {
    LocatorResult bestLocatorResult = null;
    // Only OK counts, so CACHE_MISS and NO_LOCATION results are never chosen.
    boolean wifiReady = bestWifiResult.status == LocatorResult.ResultStatus.OK;
    boolean cellReady = cellResult.status == LocatorResult.ResultStatus.OK;
    // If neither status is OK the result is null, and the caller then falls back to the GLS
    // result.
    if (wifiReady ||  cellReady) {
      if (!wifiReady) {
        bestLocatorResult = cellResult;
      } else if (!cellReady) {
        bestLocatorResult = bestWifiResult;
      } else {
        // Both results are ready. Combine them.
        // Check consistency.
        final Position wifiPos = bestWifiResult.position;
        final Position cellPos = cellResult.position;
        int dist = LocalizerUtil.computeDistance(wifiPos, cellPos);
        // Accuracies are in mm, the distance in meters.
        int accuracySumMm = wifiPos.accuracyMm + cellPos.accuracyMm;
        // Tolerate at least 3500 meters
        int maxDifferenceMm = Math.max(accuracySumMm, 350 * 10000);
        // Threshold in meters: the summed accuracies in mm, but at least 3500000 mm. Wifi 50 m
        // plus cell 2000 m gives 3500 m; wifi 1000 m plus cell 5000 m gives 6000 m.
        int maxDifference = maxDifferenceMm / 1000;
        boolean useCell;
        // A dist of exactly maxDifference still counts as consistent.
        if (dist <= maxDifference) {
          useCell = (wifiPos.accuracyMm > cellPos.accuracyMm);
        } else {
          // Inconsistent results.
          useCell = (wifiPos.confidence < cellPos.confidence);
        }
        bestLocatorResult = (useCell) ? cellResult : bestWifiResult;
      }
    }
    return bestLocatorResult;
  }
}

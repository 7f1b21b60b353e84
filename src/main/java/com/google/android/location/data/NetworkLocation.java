/*
 * Bundles one locator run's per-source results with the chosen best one, and offers null-tolerant
 * getters for the inputs behind the cell and wifi results; FeatureExtractor reads the best
 * result's position from it.
 */
package com.google.android.location.data;

/**
 * The outcome of one locator run: the result of each source and the best of them (null when no
 * source gave a location). Callers tell the sources apart by identity.
 */
public class NetworkLocation {

  /**
   * Every field may be null; the two getters below guard each step of the chain.
   */
  public final LocatorResult bestResult;
  public final WifiLocatorResult wifiResult;
  public final CellLocatorResult cellResult;
  public final GlsLocatorResult glsResult;

  public NetworkLocation(LocatorResult bestResult, WifiLocatorResult wifiResult,
      CellLocatorResult cellResult, GlsLocatorResult glsResult) {
    this.bestResult = bestResult;
    this.wifiResult = wifiResult;
    this.cellResult = cellResult;
    this.glsResult = glsResult;
  }

  /** The primary cell the cell result was computed from, or null. */
  public CellState getCellResultPrimary() {
    // Null at any step, no cell result or no status, gives null rather than an exception.
    return cellResult == null || cellResult.cellStatus == null
        ? null : cellResult.cellStatus.getPrimary();
  }

  /** The scan the Wi-Fi result was computed from, or null. */
  public WifiScan getWifiResultScan() {
    return wifiResult == null ? null : wifiResult.wifiScan;
  }

  @Override
  public String toString() {
    return "NetworkLocation [bestResult=" + bestResult + ",\n wifiResult=" + wifiResult
        + ",\n cellResult=" + cellResult + ",\n glsResult=" + glsResult + "]";
  }
}

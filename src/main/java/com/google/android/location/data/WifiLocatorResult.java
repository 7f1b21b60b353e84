/*
 * Carries a Wi-Fi locating outcome together with the scan it came from and the access point
 * positions found for it.
 */
package com.google.android.location.data;

import java.util.Map;

/**
 * The result of locating from a Wi-Fi scan, with the scan (may be null) and the cached positions
 * of its access points (null unless the cache lookup was OK).
 */
public class WifiLocatorResult extends LocatorResult {

  public final WifiScan wifiScan;
  /** Cached positions by MAC. */
  public final Map<Long, WifiApPosition> wifiCacheContent;

  public WifiLocatorResult(Position position, ResultStatus status, long reportTime,
      WifiScan wifiScan, Map<Long, WifiApPosition> wifiCacheContent) {
    super(position, status, reportTime);
    this.wifiScan = wifiScan;
    // The map is kept as passed, not copied, so later changes by the caller show through.
    this.wifiCacheContent = wifiCacheContent;
  }
}

/*
 * Turns a list of WiFi scans into a located result. Repeated RSSI readings per MAC are reduced to
 * a median, each MAC is looked up in the temporal cache, and only when that lookup reports OK is a
 * localizer chosen by the highest confidence type among the cached AP positions. Every returned
 * result carries the boot-relative time, the first scan in the list and the AP map, whether or not
 * a position was found.
 */
package com.google.android.location.localizer;

import com.google.android.location.cache.CacheResult;
import com.google.android.location.cache.TemporalCache;
import com.google.android.location.data.LocatorResult;
import com.google.android.location.data.Pair;
import com.google.android.location.data.Position;
import com.google.android.location.data.WifiApPosition;
import com.google.android.location.data.WifiLocatorResult;
import com.google.android.location.data.WifiScan;
import com.google.android.location.utils.logging.Logger;
import com.google.android.location.os.Os;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Given set of wifi scans, returns a location.
 */
public class WifiLocator {

  /**
   * Used when the best cached confidence is LOW_CONFIDENCE; the constructor takes the concrete
   * estimator, but it is kept behind the interface.
   */
  private final WifiLocalizerInterface circleIntersectionLocalizer;
  /**
   * Used for any confidence above LOW_CONFIDENCE other than UNKNOWN.
   */
  private final WifiLocalizerInterface maxLreLocalizer;
  private final TemporalCache<Long, WifiApPosition> cache;
  private final Os os;

  public WifiLocator(
      WifiLocationEstimator circleIntersectionLocalizer, MaxLreLocalizer maxLreLocalizer,
      TemporalCache<Long, WifiApPosition> cache, Os os) {
    this.circleIntersectionLocalizer = circleIntersectionLocalizer;
    this.maxLreLocalizer = maxLreLocalizer;
    this.cache = cache;
    this.os = os;
  }

  public WifiLocatorResult computeLocation(List<WifiScan> wifiScans) {
    // Extract signal strengths by taking median of all the signals for one access point.
    Map<Long, Integer> signalStrengths = extractSignalStrengths(wifiScans);

    // Attempt to fetch Access Points from Cache.
    Pair<LocatorResult.ResultStatus, Map<Long, WifiApPosition>> cacheResults =
        fetchWifiApFromCache(signalStrengths.keySet());
    // Null whenever the status is not OK, so non-OK results carry a null AP map.
    Map<Long, WifiApPosition> locations = cacheResults.second;
    // Runs before the status check, so the scan list must be non-empty even when no AP is found.
    WifiScan lastScan = wifiScans.get(0);

    if (cacheResults.first != LocatorResult.ResultStatus.OK) {
      return new WifiLocatorResult(null, cacheResults.first,
          os.millisSinceBoot(), lastScan, locations);
    }

    // Compute a position result. Can return null if no location is found.
    WifiLocalizerInterface.WifiLocationResult locatedPosition =
        computeLocation(locations, signalStrengths);
    // Both a null result and a result holding a null position end in NO_LOCATION below.
    if (locatedPosition != null && locatedPosition.getPosition() != null) {
      // A position that fails the sanity check is reported as NO_LOCATION rather than OK.
      if (!LocalizerUtil.hasSaneValues(locatedPosition.getPosition())) {
        Logger.w("WifiLocator", "Locator found a location that did not have sane values: "
            + locatedPosition);
        return new WifiLocatorResult(null, LocatorResult.ResultStatus.NO_LOCATION,
            os.millisSinceBoot(), lastScan, locations);
      }

      Logger.d("WifiLocator", "Finished computing WiFi location: " + locatedPosition);
      Position.PositionBuilder builder =
          new Position.PositionBuilder(locatedPosition.getPosition());
      // The position's confidence is overwritten with the value the localizer returned.
      builder.confidence = locatedPosition.getConfidence();
      return new WifiLocatorResult(builder.build(), LocatorResult.ResultStatus.OK,
          os.millisSinceBoot(), lastScan, locations);
    }
    Logger.d("WifiLocator", "Locator did not find a location");
    return new WifiLocatorResult(null, LocatorResult.ResultStatus.NO_LOCATION,
        os.millisSinceBoot(), lastScan, locations);
  }

  private WifiLocalizerInterface.WifiLocationResult computeLocation(
      Map<Long, WifiApPosition> apLocations, Map<Long, Integer> signalStrengths) {

    WifiLocalizerInterface.WifiLocationResult wifiLocation;
    // UNKNOWN comes back only when no entry raises it, for example when the map is empty.
    WifiApPosition.PositionType confidence = findHighestConfidencePositionType(apLocations);

    if (confidence == WifiApPosition.PositionType.UNKNOWN) {
      Logger.d("WifiLocator", "No APs found with known confidence values. "
          + "Not computing a location");
      wifiLocation = null;
    } else if (confidence == WifiApPosition.PositionType.LOW_CONFIDENCE) {
      Logger.d("WifiLocator", "Computing location using circle intersection.");
      wifiLocation = circleIntersectionLocalizer.getEstimatedPosition(apLocations,
          signalStrengths);
    } else {
      Logger.d("WifiLocator", "Computing location using MaxLre.");
      wifiLocation = maxLreLocalizer.getEstimatedPosition(apLocations,
          signalStrengths);
    }
    return wifiLocation;
  }

  /**
   * Assumes the enum's ordinals rise with confidence. An entry is only taken when its ordinal
   * beats the best so far, and the scan stops as soon as the highest-confidence type appears. The
   * start value of -1 lets the first entry always be accepted.
   */
  private WifiApPosition.PositionType findHighestConfidencePositionType(
      Map<Long, WifiApPosition> apLocations) {
    WifiApPosition.PositionType confidence = WifiApPosition.PositionType.UNKNOWN;
    int previousOrdinal = -1;
    for (Map.Entry<Long, WifiApPosition> entry : apLocations.entrySet()) {
      WifiApPosition.PositionType type = entry.getValue().positionType;
      if (type.ordinal() <= previousOrdinal) {
        continue;
      }
      if (type == WifiApPosition.PositionType.getHighestConfidenceType()) {
        return type;
      }
      previousOrdinal = type.ordinal();
      confidence = type;
    }
    return confidence;
  }

  /**
  * Extracts RSSI measures from a set of Wifi scans.
  */
  Map<Long, Integer> extractSignalStrengths(List<WifiScan> wifiScans) {
    // Collects every RSSI reading per MAC across all scans; null scans are skipped.
    Map<Long, List<Integer>> signalStrengths = new HashMap<Long, List<Integer>>();
    for (WifiScan wifiScan : wifiScans) {
      if (wifiScan != null) {
        int numDevices = wifiScan.numDevices();
        for (int i = 0; i < numDevices; i++) {
          WifiScan.Device device = wifiScan.getDevice(i);
          List<Integer> signals = signalStrengths.get(device.mac);
          if (signals == null) {
            signals = new ArrayList<Integer>();
            signalStrengths.put(device.mac, signals);
          }
          signals.add(device.rssi);
        }
      }
    }
    // If there is a number of signal readings for same AP, pick the median of readings,
    // otherwise the signal strength.
    Map<Long, Integer> signalStrengthsMedians = new HashMap<Long, Integer>();
    // Each list holds at least one reading, because a list is only created just before a reading
    // is added.
    for (Map.Entry<Long, List<Integer>> accessPoint : signalStrengths.entrySet()) {
      List<Integer> signals = accessPoint.getValue();
      int median = getMedian(signals);
      signalStrengthsMedians.put(accessPoint.getKey(), median);
    }
    return signalStrengthsMedians;
  }

  /**
   * Sorts the caller's list in place. For an even count it averages the two middle values with
   * integer division, which truncates toward zero: -71 and -60 give -131 / 2 = -65.
   */
  private int getMedian(List<Integer> signals) {
    Collections.sort(signals);
    int pos = signals.size() / 2;
    return (signals.size() % 2 == 0) ?
        (signals.get(pos - 1) + signals.get(pos)) / 2 : signals.get(pos);
  }

  /**
   * Looks up the scanned APs in the cache.
   * The cached positions are used for computing the location locally if there is at least
   * one positive cache hit and the number of positive hits is at least min(5, cache misses).
   * APs that did not give a location are ignored.
   * Otherwise CACHE_MISS or NO_LOCATION is returned.
   * @param macs AP macs from scan
   * @return the lookup status and, on OK, the cached AP positions
   */
  Pair<LocatorResult.ResultStatus, Map<Long, WifiApPosition>> fetchWifiApFromCache(
      Set<Long> macs) {
    // A miss is a null lookup or one without a server result. A hit whose position is invalid or
    // UNKNOWN counts as neither, and is only reflected as noLocation in the log.
    int positiveCacheHit = 0;
    int cacheMiss = 0;
    Map<Long, WifiApPosition> apPositions = new HashMap<Long, WifiApPosition>();
    for (Long mac : macs) {
      // The cache is queried with wall-clock epoch time, while the results use time since boot.
      CacheResult<WifiApPosition> cacheResult = cache.lookup(mac, os.millisSinceEpoch());
      if (cacheResult == null || !cacheResult.hasGlsResult()) {
        cacheMiss++;
        continue;
      } else {
        WifiApPosition position = cacheResult.getPosition();
        if (position.isValid() && position.positionType != WifiApPosition.PositionType.UNKNOWN) {
          positiveCacheHit++;
          apPositions.put(mac, cacheResult.getPosition());
        }
      }
    }

    // Worked cases: 3 hits and 4 misses need min(5, 4) = 4 hits, so the result is CACHE_MISS. 5
    // hits and 9 misses need min(5, 9) = 5 hits, so the result is OK. With zero misses, one hit
    // suffices.
    if (positiveCacheHit > 0) {
      // Positive cache hit.
      if (positiveCacheHit >= Math.min(5, cacheMiss)) {
        log("Good cache hits. Computing WiFi location locally", positiveCacheHit,
            cacheMiss, macs.size());
        return Pair.create(LocatorResult.ResultStatus.OK, apPositions);
      } else {
        log("Not enough positive cache hits compared to misses. Need server request.",
            positiveCacheHit, cacheMiss, macs.size());
        return Pair.create(LocatorResult.ResultStatus.CACHE_MISS, null);
      }
    } else if (cacheMiss > 0) {
      // At least 1 cache miss, go to server.
      log("Too many cache  misses. Need server request.", positiveCacheHit, cacheMiss, macs.size());
      // Reached only when there are no hits at all, so even one miss sends the request to the
      // server.
      return Pair.create(LocatorResult.ResultStatus.CACHE_MISS, null);
    } else {
      // No positive cache hit, no cache miss, too many unknowns.
      log("Too many no-location APs. Will not compute a location "
          + "nor go to the server.", positiveCacheHit, cacheMiss, macs.size());
      // Reached when every MAC had a cached answer but none was usable, or when there were no MACs
      // at all.
      return Pair.create(LocatorResult.ResultStatus.NO_LOCATION, null);
    }
  }

  private void log(String msg, int positiveCacheHit, int cacheMiss, int scanSize) {
    StringBuilder sb = new StringBuilder();
    sb.append(msg);
    sb.append(" hasLocation=").append(positiveCacheHit);
    // Derived from the other counts: 10 scanned, 3 hits and 4 misses give 3 APs without a
    // location.
    int noLocation = scanSize - (positiveCacheHit + cacheMiss);
    sb.append(" noLocation=").append(noLocation);
    sb.append(" cacheMiss=").append(cacheMiss);
    Logger.d("WifiLocator", sb.toString());
  }
}

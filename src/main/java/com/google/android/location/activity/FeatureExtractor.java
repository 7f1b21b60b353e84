/*
 * Turns a time-ordered list of classification signals into the three numbers TravelClassifier
 * rules on. Each consecutive pair of scans contributes a Jaccard overlap and, when the two share
 * APs, a mean absolute RSSI change; these are averaged over the pairs. Speed uses only the first
 * and last signals, each located from its network location or, failing that, from the wifi cache.
 */
package com.google.android.location.activity;

import com.google.android.location.cache.CacheResult;
import com.google.android.location.cache.TemporalCache;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.Position;
import com.google.android.location.data.WifiApPosition;
import com.google.android.location.data.WifiScan;
import com.google.android.location.localizer.LocalizerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Measures how the surroundings change over a run of signals (oldest first): how much of the
 * access point set is kept and how much the RSSI of the kept ones moves between consecutive
 * scans, and the speed between the first and the last signal.
 */
class FeatureExtractor {

  /**
   * The inputs of TravelClassifier, built only by computeFeatures.
   */
  static class Features {
    /** Mean Jaccard overlap of the MAC sets of consecutive scans, 0..1. */
    final double apOverlap;
    /** Mean RSSI change in dB of the APs consecutive scans share; NaN when none are shared. */
    final double rssiChangeDb;
    /**
     * The least speed in m/s that explains the first and last positions given their accuracy,
     * or -1 when either position is not known.
     */
    final double speedMps;

    Features(double apOverlap, double rssiChangeDb, double speedMps) {
      this.apOverlap = apOverlap;
      this.rssiChangeDb = rssiChangeDb;
      this.speedMps = speedMps;
    }
  }

  private final TemporalCache<Long, WifiApPosition> wifiCache;

  FeatureExtractor(TemporalCache<Long, WifiApPosition> wifiCache) {
    this.wifiCache = wifiCache;
  }

  /** The signals must hold at least two non-empty scans. */
  Features computeFeatures(List<TravelDetectionManager.ClassificationSignals> signals) {
    double overlapSum = 0;
    double rssiChangeSum = 0;
    int pairsWithCommonAps = 0;
    for (int i = 1; i < signals.size(); i++) {
      // Each scan is turned into a map twice, once as current and once as previous.
      Map<Long, Integer> previous = rssiByMac(signals.get(i - 1).getWifiScan());
      Map<Long, Integer> current = rssiByMac(signals.get(i).getWifiScan());
      int common = 0;
      double change = 0;
      for (Map.Entry<Long, Integer> ap : current.entrySet()) {
        Integer previousRssi = previous.get(ap.getKey());
        if (previousRssi != null) {
          common++;
          // Absolute difference, so a rise and a fall of 5 dB both add 5.
          change += Math.abs(ap.getValue() - previousRssi);
        }
      }
      // Shared over union. Example: 4 APs before, 5 now, 3 shared gives 3 / (4 + 5 - 3) = 0.5.
      overlapSum += (double) common / (previous.size() + current.size() - common);
      // Pairs with nothing shared count toward the overlap mean as 0 but are left out of the RSSI
      // mean.
      if (common > 0) {
        rssiChangeSum += change / common;
        pairsWithCommonAps++;
      }
    }
    TravelDetectionManager.ClassificationSignals first = signals.get(0);
    TravelDetectionManager.ClassificationSignals last = signals.get(signals.size() - 1);
    Position from = locate(first);
    Position to = locate(last);
    double speed = -1;
    if (from != null && to != null) {
      // Both accuracies are subtracted, giving the smallest move the two uncertainty circles
      // allow; overlapping circles go negative and become 0 below. Example: 300 m apart with 50 m
      // and 100 m accuracy leaves 150 m, over 60 s that is 2.5 m/s.
      double meters = LocalizerUtil.computeDistance(from, to)
          - (from.accuracyMm + to.accuracyMm) / 1000.0;
      // Elapsed time from the first scan's delivery to the last's, in seconds.
      double seconds =
          (last.getWifiScan().deliveryTime - first.getWifiScan().deliveryTime) / 1000.0;
      speed = Math.max(0, meters) / seconds;
    }
    // The overlap is averaged over all signals.size() - 1 pairs, the RSSI change only over pairs
    // that shared APs.
    return new Features(overlapSum / (signals.size() - 1),
        pairsWithCommonAps == 0 ? Double.NaN : rssiChangeSum / pairsWithCommonAps, speed);
  }

  private static Map<Long, Integer> rssiByMac(WifiScan scan) {
    Map<Long, Integer> rssi = new HashMap<Long, Integer>();
    for (int i = 0; i < scan.numDevices(); i++) {
      // A MAC seen twice in one scan keeps its last RSSI.
      rssi.put(scan.getDevice(i).mac, scan.getDevice(i).rssi);
    }
    return rssi;
  }

  /**
   * The best result of the signal's network location, else the centroid of the scanned APs the
   * cache places, as accurate as the least accurate of them; null when neither is known. The
   * cache lookups leave the entries' last-seen times alone.
   */
  private Position locate(TravelDetectionManager.ClassificationSignals signals) {
    // A network location with a best result wins over the cache centroid.
    NetworkLocation location = signals.getNetworkLocation();
    if (location != null && location.bestResult != null && location.bestResult.position != null) {
      return location.bestResult.position;
    }
    WifiScan scan = signals.getWifiScan();
    double lat = 0;
    double lng = 0;
    int count = 0;
    int accuracyMm = 0;
    for (int i = 0; i < scan.numDevices(); i++) {
      CacheResult<WifiApPosition> cached =
          wifiCache.lookupWithoutUpdatingLastSeen(scan.getDevice(i).mac);
      if (cached != null && cached.getPosition().isValid()) {
        // Plain unweighted mean of E7 coordinates, summed in doubles so many APs cannot overflow
        // an int.
        lat += cached.getPosition().latE7;
        lng += cached.getPosition().lngE7;
        // Accuracy takes the worst AP: APs at 20 m and 80 m give 80 m.
        accuracyMm = Math.max(accuracyMm, cached.getPosition().accuracyMm);
        count++;
      }
    }
    // Averages are truncated toward zero to whole E7 units.
    return count == 0 ? null : new Position((int) (lat / count), (int) (lng / count), accuracyMm);
  }
}

/*
 * Holds one level's AP positions, read by LevelModelFactory, and turns a normalized scan into a
 * weighted centroid with an accuracy. computeBestLocation collects the listed APs with amplitude
 * weights, falls back to all listed APs, then averages and measures the weighted spread around the
 * result.
 */
package com.google.android.location.data;

import com.google.android.location.localizer.LocalizerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The positions of the access points on one level. A scan is located at the centroid of the
 * scanned APs the level lists, weighted by received amplitude (10^(rssi/20)). Built by
 * LevelModelFactory.
 */
public class LevelModel {
  /** The accuracy never goes below this, as an AP position alone is not exact. */
  private static final int MIN_ACCURACY_MM = 5000;

  public static class LevelModelResult {
    public int latE7;
    public int lngE7;
    public int accuracyMm;

    @Override
    public String toString() {
      return "LevelModelResult [latE7=" + latE7 + ", lngE7=" + lngE7 + ", accuracyMm="
          + accuracyMm + "]";
    }
  }

  private final int levelNumberE3;
  /**
   * Keyed by MAC, the same key as the scan maps passed to computeBestLocation.
   */
  private final Map<Long, LatLng> apPositions;

  LevelModel(int levelNumberE3, Map<Long, LatLng> apPositions) {
    this.levelNumberE3 = levelNumberE3;
    this.apPositions = apPositions;
  }

  /** The floor number times 1000, or Integer.MIN_VALUE when not known. */
  public int getLevelNumberE3() {
    return levelNumberE3;
  }

  /**
   * The accuracy is the weighted root-mean-square distance of the APs used from the result. When
   * no scanned AP is listed, all listed APs are used with equal weight.
   */
  public LevelModelResult computeBestLocation(Map<Long, Integer> normalizedRssi) {
    List<LatLng> points = new ArrayList<LatLng>();
    List<Double> weights = new ArrayList<Double>();
    for (Map.Entry<Long, Integer> scanned : normalizedRssi.entrySet()) {
      LatLng point = apPositions.get(scanned.getKey());
      if (point != null) {
        points.add(point);
        // RSSI in dBm becomes amplitude: -40 gives 0.01 and -60 gives 0.001, so an AP 20 dB
        // stronger weighs ten times as much.
        weights.add(Math.pow(10, scanned.getValue() / 20.0));
      }
    }
    if (points.isEmpty()) {
      // With no listed AP heard, the level's own centroid stands in, every AP weighing the same.
      for (LatLng point : apPositions.values()) {
        points.add(point);
        weights.add(1.0);
      }
    }
    double weightSum = 0;
    double lat = 0;
    double lng = 0;
    for (int i = 0; i < points.size(); i++) {
      weightSum += weights.get(i);
      lat += weights.get(i) * points.get(i).latE7;
      lng += weights.get(i) * points.get(i).lngE7;
    }
    LevelModelResult result = new LevelModelResult();
    // Rounded, not truncated, to whole E7 units.
    result.latE7 = (int) Math.round(lat / weightSum);
    result.lngE7 = (int) Math.round(lng / weightSum);
    double meanSquareMeters = 0;
    for (int i = 0; i < points.size(); i++) {
      // E7 integers times 1e-7 give degrees for the distance call.
      double meters = LocalizerUtil.fastDistanceMeters(points.get(i).latE7 * 1e-7,
          points.get(i).lngE7 * 1e-7, result.latE7 * 1e-7, result.lngE7 * 1e-7);
      // Each squared distance is scaled by its share of the total weight, so the sum is a weighted
      // mean.
      meanSquareMeters += weights.get(i) * meters * meters / weightSum;
    }
    // Example: two APs at 3 m and 4 m with equal weights give sqrt((9 + 16) / 2) ≈ 3.54 m, raised
    // to the 5000 mm floor.
    result.accuracyMm = Math.max(MIN_ACCURACY_MM, (int) (Math.sqrt(meanSquareMeters) * 1000));
    return result;
  }
}

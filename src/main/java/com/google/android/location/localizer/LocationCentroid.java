/*
 * Averages a list of positions into one centre, with an accuracy that covers every added position
 * and the weakest confidence among them. Each getter walks the current list anew, so results
 * change as positions are added, until reset.
 */
package com.google.android.location.localizer;

import com.google.android.location.data.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * The plain mean of the positions added since the last reset; a position added twice counts
 * twice. Read it only after at least one position was added.
 */
class LocationCentroid {
  private final List<Position> positions = new ArrayList<Position>();

  void reset() {
    positions.clear();
  }

  void addLocation(Position p) {
    positions.add(p);
  }

  /** In degrees. */
  double getCentroidLat() {
    double sum = 0;
    for (Position p : positions) {
      sum += LocalizerUtil.e7ToDegrees(p.latE7);
    }
    return sum / positions.size();
  }

  /** In degrees. */
  double getCentroidLng() {
    double sum = 0;
    for (Position p : positions) {
      sum += LocalizerUtil.e7ToDegrees(p.lngE7);
    }
    return sum / positions.size();
  }

  /**
   * In meters: the farthest reach of an added position, its distance to the centroid plus its
   * own accuracy. With one position this is that position's accuracy.
   */
  int getAccuracy() {
    // The centroid is computed once here and reused for every distance.
    double lat = getCentroidLat();
    double lng = getCentroidLng();
    double accuracy = 0;
    for (Position p : positions) {
      accuracy = Math.max(accuracy, LocalizerUtil.accurateDistanceMeters(lat, lng,
          LocalizerUtil.e7ToDegrees(p.latE7), LocalizerUtil.e7ToDegrees(p.lngE7))
          + p.accuracyMm / 1000.0);
    }
    // Truncates: a reach of 25.9 m reports 25.
    return (int) accuracy;
  }

  /** The lowest confidence of the added positions. */
  int getConfidence() {
    int confidence = Integer.MAX_VALUE;
    for (Position p : positions) {
      confidence = Math.min(confidence, p.confidence);
    }
    // With no positions added this stays Integer.MAX_VALUE.
    return confidence;
  }
}

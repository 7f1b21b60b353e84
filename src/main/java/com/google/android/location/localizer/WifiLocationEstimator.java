package com.google.android.location.localizer;

import com.google.android.location.data.Pair;
import com.google.android.location.data.Position;
import com.google.android.location.data.WifiApPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Given a set of WiFi APs, estimates a position.
 */
class WifiLocationEstimator implements WifiLocalizerInterface {

  private static final Logger LOGGER = Logger.getLogger(WifiLocationEstimator.class.getName());

  /** Struct to contain AP information for computing the intersections. */
  private static class WifiInfo {
    private int intersectionCount = 0;
    private final Long mac;
    private final Position position;

    public WifiInfo(Long mac, Position position) {
      this.mac = mac;
      this.position = position;
    }
    public void incIntersectionCount() {
      intersectionCount++;
    }
    public int getIntersectionCount() {
      return intersectionCount;
    }
    public void setIntersectionCount(int cnt) {
      this.intersectionCount = cnt;
    }
    public Position getPosition() {
      return position;
    }
    public Long getMac() {
      return mac;
    }
  }

  private class ByMacAddress implements Comparator<WifiInfo> {
    @Override
    public int compare(WifiInfo o1, WifiInfo o2) {
      return o1.getMac().compareTo(o2.getMac());
    }
  }

  private static final Set<Long> NULL_OUTLIERS = Collections.<Long>emptySet();

  /**
   * Returns an empty reply (null position, confidence 0, shared empty outlier set) when there are
   * no APs or the final accuracy is worse than 1500 m. Otherwise the confidence is a fixed 80.
   * scanResults is not read.
   */
  @Override
  public WifiLocationResult getEstimatedPosition(Map<Long, WifiApPosition> apLocations,
      Map<Long, Integer> scanResults) {

    if (apLocations == null || apLocations.isEmpty()) {
      return createEmptyReply();
    }

    // We should only include LOW_CONFIDENCE AP location if well-known APs are not available:
    boolean lowConfidence = true;
    for (WifiApPosition position : apLocations.values()) {
      switch (position.positionType) {
        case MEDIUM_CONFIDENCE:
        case HIGH_CONFIDENCE:
          // if we have some well-know APs we should not process LOW_CONFIDENCE APs:
          lowConfidence = false;
          // This break only leaves the switch. The loop still visits every AP, which does not
          // change the result.
          break;
      }
    }

    // Put all APs into a list of simpler struct: 'WifiInfo':
    List<WifiInfo> candidates = new ArrayList<WifiInfo>();
    for (Map.Entry<Long, WifiApPosition> entry : apLocations.entrySet()) {
      WifiApPosition position = entry.getValue();
      // lowConfidence is still true only when no AP is MEDIUM or HIGH, and in that case every AP
      // is kept whatever its type.
      if (lowConfidence ||
          position.positionType == WifiApPosition.PositionType.MEDIUM_CONFIDENCE ||
          position.positionType == WifiApPosition.PositionType.HIGH_CONFIDENCE) {
        candidates.add(new WifiInfo(entry.getKey(), entry.getValue()));
      }
    }
    // Grouping in findGroup and the pairwise folding in computeGroupIntersection both depend on
    // list order. Sorting by MAC fixes that order whatever order the map iterates in.
    Collections.sort(candidates, new ByMacAddress());

    // Consider each AP as the center of a circle that touches other nearby APs.
    // The APs touching the fewest circles are removed as outliers.
    boolean foundOutliers = false;
    // The list starts non-empty, and each pass removes only the APs at the minimum count while min
    // != max. So APs at the maximum always remain, the list shrinks every pass, and the loop ends
    // once all counts are equal. With one AP left, min = max = 0.
    do {
      updateIntersectCount(candidates);

      // Determine the min and max intersect counts:
      Pair<Integer, Integer> intersectCountBounds = determineIntersectCountBounds(candidates);
      foundOutliers = !intersectCountBounds.first.equals(intersectCountBounds.second);

      // Remove outliers to compute good positions, then redo count intersections:
      if (foundOutliers) {
        removeOutliers(candidates, intersectCountBounds.first.intValue());
      }
    } while (foundOutliers);

    // Now we compute the location:
    Position position = computeLocation(candidates);

    // if the accuracy is too bad, we don't return the location:
    if (position.accuracyMm > 1500000) {
      LOGGER.info("Ignoring computed location since accuracy too high: "
          + position.accuracyMm + " mm.");
      return createEmptyReply();
    }

    int confidence = 80;

    // Checked against every AP in apLocations, including LOW_CONFIDENCE APs that were filtered out
    // and APs removed as outliers.
    Set<Long> prefetchOutliers = computePrefetchOutliers(position, apLocations);
    if (prefetchOutliers.size() > 0) {
      LOGGER.info("Not returning location for the following outliers: " + prefetchOutliers);
    }

    return new WifiLocationResult(position, confidence, prefetchOutliers);
  }

  private WifiLocationResult createEmptyReply() {
    return new WifiLocationResult(null, 0, NULL_OUTLIERS);
  }

  /**
   * Counts must be reset, because the loop calls this again after removing outliers and the old
   * counts would otherwise accumulate.
   */
  private void updateIntersectCount(List<WifiInfo> candidates) {
    for (WifiInfo candidate : candidates) {
      candidate.setIntersectionCount(0);
    }
    // Determine the AP that each AP touches (by circle intersection logic):
    for (int i = 0; i < candidates.size(); i++) {
      WifiInfo thisCandidate = candidates.get(i);
      // Starting at i + 1 tests each unordered pair once and never an AP against itself. Both
      // members of a touching pair are credited.
      for (int j = i + 1; j < candidates.size(); j++) {
        WifiInfo thatCandidate = candidates.get(j);
        if (intersects(thisCandidate, thatCandidate)) {
          thisCandidate.incIntersectionCount();
          thatCandidate.incIntersectionCount();
        }
      }
    }
  }

  /**
   * An empty list would yield (MAX_VALUE, MIN_VALUE), which are unequal. The outlier loop never
   * passes an empty list.
   */
  private Pair<Integer, Integer> determineIntersectCountBounds(List<WifiInfo> candidates) {
    int minIntersectionCount = Integer.MAX_VALUE;
    int maxIntersectionCount = Integer.MIN_VALUE;

    for (WifiInfo candidate : candidates) {
      maxIntersectionCount = Math.max(candidate.getIntersectionCount(), maxIntersectionCount);
      minIntersectionCount = Math.min(candidate.getIntersectionCount(), minIntersectionCount);
    }

    return new Pair<Integer, Integer>(minIntersectionCount, maxIntersectionCount);
  }

  private boolean intersects(WifiInfo candidate1, WifiInfo candidate2) {
    Position position1 = candidate1.getPosition();
    Position position2 = candidate2.getPosition();
    int distanceBetween = LocalizerUtil.computeDistance(position1, position2);
    // computeDistance is in meters here, like the radii. Circles that only touch (distance equal
    // to the radius sum) count as intersecting.
    return (distanceBetween <= LocalizerUtil.mmToMeters(position1.accuracyMm)
        + LocalizerUtil.mmToMeters(position2.accuracyMm));
  }

  /**
   * Every AP tied at the minimum is dropped in the same pass.
   */
  private void removeOutliers(List<WifiInfo> candidates, int minIntersectCount) {
    Iterator<WifiInfo> iterator = candidates.iterator();
    while (iterator.hasNext()) {
      WifiInfo candidate = iterator.next();
      if (candidate.getIntersectionCount() == minIntersectCount) {
        iterator.remove();
      }
    }
  }

  private Set<Long> computePrefetchOutliers(Position position,
      Map<Long, WifiApPosition> apLocations) {
    Set<Long> prefetchOutliers = new HashSet<Long>();
    for (Map.Entry<Long, WifiApPosition> entry : apLocations.entrySet()) {
      Position apPosition = entry.getValue();
      int distance = LocalizerUtil.computeDistance(apPosition, position);
      // 250 is in meters, the unit computeDistance is compared in above.
      if (distance > 250) {
        prefetchOutliers.add(entry.getKey());
      }
    }
    return prefetchOutliers;
  }

  private Position computeLocation(List<WifiInfo> candidates) {
    // Partition the candidates into groups of mutually intersecting positions.
    Set<List<WifiInfo>> candidateGroups = new HashSet<List<WifiInfo>>();
    for (WifiInfo candidate : candidates) {
      // A candidate is tested only against each group's first member. It joins whichever matching
      // group the HashSet yields first, so members of a group need not all intersect each other.
      List<WifiInfo> group = findGroup(candidateGroups, candidate);
      if (group == null) {
        group = new ArrayList<WifiInfo>();
        candidateGroups.add(group);
      }
      group.add(candidate);
    }

    // Find the intersection of each group.
    List<Position> groupIntersections = new ArrayList<Position>();
    for (List<WifiInfo> group : candidateGroups) {
      groupIntersections.add(computeGroupIntersection(group));
    }

    Position position;
    // There is at least one group because candidates is non-empty. Any other count is at least
    // two, which computeWeightedCentroid needs.
    if (groupIntersections.size() == 1) {
      position = groupIntersections.get(0);
    } else {
      position = computeWeightedCentroid(groupIntersections);
    }

    // The accuracy is floored at 150000 mm (150 m). For example, an intersection of 40 m is
    // reported as 150 m.
    if (position.accuracyMm < 150000) {
      Position.PositionBuilder pos = new Position.PositionBuilder(position);
      pos.accuracyMm = 150000;
      position = pos.build();
    }
    return position;
  }

  /**
   * Needs at least two positions. With one, the loop never runs and centroid stays null. For each
   * neighbouring pair it takes the points on the two accuracy circles that face each other and
   * their midpoint.
   */
  private Position computeWeightedCentroid(List<Position> groupIntersections) {
    // Calculate the centroid of the intersections by repeatedly taking midpoints
    // between neighbouring intersections; each intersection is weighed equally.
    Pair<Double, Double> centroid = null;
    for (int i = 0; i < groupIntersections.size() - 1; i++) {
      // Calculate the midpoint between the intersections, and the accuracy around that
      // midpoint.
      Position intersect1 = groupIntersections.get(i);
      Position intersect2 = groupIntersections.get(i + 1);
      double bearing = computeBearing(intersect1, intersect2);

      // Find the point on the edge of the first accuracy circle around the first point
      // in the direction of the second point.
      Pair<Double, Double> int1Edge =
          distanceHeadingToLatLng(intersect1.latE7, intersect1.lngE7,
            LocalizerUtil.mmToMeters(intersect1.accuracyMm), bearing);

      // Find the point on the edge of the second accuracy circle around the second point
      // in the direction of the 1st.
      Pair<Double, Double> int2Edge =
          distanceHeadingToLatLng(intersect2.latE7, intersect2.lngE7,
            LocalizerUtil.mmToMeters(intersect2.accuracyMm),
            Math.PI + bearing);

      // Find the center between the two points found.
      Pair<Double, Double> center = computeCenter(int1Edge, int2Edge);

      // Each later midpoint is averaged with the running result. With intersections I0, I1, I2 the
      // centroid is center(mid(I0,I1), mid(I1,I2)).
      if (centroid == null) {
        centroid = center;
      } else {
        centroid = computeCenter(centroid, center);
      }
    }

    // The accuracy is the distance to the nearest intersection.
    Position.PositionBuilder centroidPos =
        new Position.PositionBuilder().latLng(
            LocalizerUtil.radToDegreesE7(centroid.first.doubleValue()),
            LocalizerUtil.radToDegreesE7(centroid.second.doubleValue()));
    // The radius is the distance to the nearest intersection center in meters, so it does not
    // cover the other intersections.
    int minRadius = Integer.MAX_VALUE;
    for (Position intersect : groupIntersections) {
      int dist = LocalizerUtil.computeDistance(centroidPos, intersect);
      if (dist < minRadius) {
        minRadius = dist;
      }
    }
    centroidPos.accuracyMm = LocalizerUtil.metersToMm(minRadius);
    return centroidPos.build();
  }

  /**
   * A group is never empty, because findGroup's caller adds the candidate right after creating it.
   * Positions are intersected left to right in sorted MAC order, each step using the previous
   * result.
   */
  private Position computeGroupIntersection(List<WifiInfo> group) {
    Position groupIntersection = group.get(0).getPosition();
    for (int i = 1; i < group.size(); i++) {
      Position pos = group.get(i).getPosition();
      groupIntersection = computeIntersection(groupIntersection, pos);
    }
    return groupIntersection;
  }

  private List<WifiInfo> findGroup(Set<List<WifiInfo>> candidateGroups, WifiInfo candidate) {
    List<WifiInfo> match = null;
    for (List<WifiInfo> group : candidateGroups) {
      if (intersects(group.get(0), candidate)) {
        match = group;
        break;
      }
    }
    return match;
  }

  private Position computeIntersection(Position pos1, Position pos2) {
    // Compute the position in the domain of the intersection of the 2 positions.
    int dist = LocalizerUtil.computeDistance(pos1, pos2);
    int radius1 = LocalizerUtil.mmToMeters(pos1.accuracyMm);
    int radius2 = LocalizerUtil.mmToMeters(pos2.accuracyMm);
    Position out;
    // One circle lies inside the other. With equal radii at the same point, pos2 is returned.
    if (dist <= Math.abs(radius1 - radius2)) {
      // If one circle entirely encapsulates the other, then you are either in the outer
      // circle or in the inner circle and we don't know which, so just return the circle
      // with the smaller radius.
      out = (radius1 < radius2) ? pos1 : pos2;
    } else {
      // Find the line between the points.
      double bearing = computeBearing(pos1, pos2);

      // The radius from this position could extend past the other position.
      int radius1Constrained = Math.min(radius1, dist + radius2);
      int lat1 = pos1.latE7;
      int lat2 = pos2.latE7;
      int lng1 = pos1.lngE7;
      int lng2 = pos2.lngE7;
      Pair<Double, Double> int1 = distanceHeadingToLatLng(lat1, lng1, radius1Constrained, bearing);
      // The bearing to get back to position 1 is just the anti-bearing.
      int radius2Constrained = Math.min(radius2, dist + radius1);
      Pair<Double, Double> int2 = distanceHeadingToLatLng(lat2, lng2, radius2Constrained,
          Math.PI + bearing);
      Pair<Double, Double> center = computeCenter(int1, int2);

      double newRadiusMeters;
      // The circles are apart. The result is centered in the gap, and its radius is the whole gap
      // between the facing edges. For example, dist 100, r1 30, r2 20 gives a gap from 30 to 80, a
      // center at 55 and a radius of 50.
      if (dist > (radius1 + radius2)) {
        newRadiusMeters = LocalizerUtil.accurateDistanceMetersFromRadians(
            int1.first.doubleValue(), int1.second.doubleValue(),
            int2.first.doubleValue(), int2.second.doubleValue());
      } else {
        newRadiusMeters = computeCircleSize(radius1, radius2, pos1, pos2, dist, center);
      }
      // center is in radians. The radius is truncated to whole meters before conversion to mm.
      out = new Position(LocalizerUtil.radToDegreesE7(center.first.doubleValue()),
          LocalizerUtil.radToDegreesE7(center.second.doubleValue()),
          LocalizerUtil.metersToMm((int) newRadiusMeters));
    }

    return out;
  }

  /**
   * Reached only when |r1 - r2| < dist <= r1 + r2, so radiusMeters1 and dist are both positive and
   * the divisor is non-zero. Squares are taken in int, so values must stay below 46341 m.
   */
  private double computeCircleSize(int radiusMeters1, int radiusMeters2, Position pos1,
      Position pos2, int dist, Pair<Double, Double> center) {
    // Approximates the radius of the intersection area.
    int distSquare = dist * dist;
    int radius1Square = radiusMeters1 * radiusMeters1;
    int radius2Square = radiusMeters2 * radiusMeters2;
    double latRadians = LocalizerUtil.getLatRadians(pos1);
    double lngRadians = LocalizerUtil.getLngRadians(pos1);
    int distanceToCenter = (int) LocalizerUtil.accurateDistanceMetersFromRadians(latRadians,
        lngRadians, center.first.doubleValue(), center.second.doubleValue());
    int distanceToCenterSquare = distanceToCenter * distanceToCenter;

    // Use the law of cosines to find the angle of the triangle at pos1.
    double cosAngle =
        (double)(distSquare + radius1Square - radius2Square) / (radiusMeters1 * 2 * dist);

    // The height of the formed triangle.
    double radius = Math.sqrt(radius1Square + distanceToCenterSquare -
        2 * radiusMeters1 * distanceToCenter * cosAngle);

    // cosAngle holds the cosine of the angle at pos1. The law of cosines then gives the distance
    // from center to a point where the circles cross. For example, r1 = r2 = 5 and dist = 6 give a
    // cosine of 0.6, a center 3 from pos1 and a radius of 4.
    return radius;
  }

  /**
   * Takes and returns (lat, lng) in radians. Returns the great-circle midpoint of the two points.
   */
  private Pair<Double, Double> computeCenter(Pair<Double, Double> point1,
      Pair<Double, Double> point2) {
    double lat1 = point1.first.doubleValue();
    double lat2 = point2.first.doubleValue();
    double lon1 = point1.second.doubleValue();
    double lon2 = point2.second.doubleValue();

    double dLon = lon2 - lon1;
    double Bx = Math.cos(lat2) * Math.cos(dLon);
    double By = Math.cos(lat2) * Math.sin(dLon);
    double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
        Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
    double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

    return new Pair<Double, Double>(LocalizerUtil.normalizeLatRadians(lat3),
        LocalizerUtil.normalizeLngRadians(lon3));
  }

  /**
   * Result is in radians from north, in the range (-π, π] given by atan2.
   */
  private double computeBearing(Position pos1, Position pos2) {
    // Initial bearing from pos1 to pos2, in radians.
    double lat1Rad = LocalizerUtil.e7ToRad(pos1.latE7);
    double lat2Rad = LocalizerUtil.e7ToRad(pos2.latE7);
    double lngDiff = Math.toRadians((pos2.lngE7 / 1e7) - (pos1.lngE7 / 1e7));
    double y = Math.sin(lngDiff) * Math.cos(lat2Rad);
    double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) -
        Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(lngDiff);
    return Math.atan2(y, x);
  }

  /**
   * Takes E7 degrees, meters and a heading in radians, and returns (lat, lng) in radians.
   * 6.3788E06 is the Earth radius in meters used to turn distance into an angle.
   */
  Pair<Double, Double> distanceHeadingToLatLng(int latE7, int lngE7,
      int distanceMeters, double headingRad) {
    // Destination point given a start point, distance and heading.
    double angularDistance = distanceMeters / 6.3788E06;
    double lat = LocalizerUtil.e7ToRad(latE7);
    double lng = LocalizerUtil.e7ToRad(lngE7);
    double lat2Rad = Math.asin(Math.sin(lat) * Math.cos(angularDistance) +
        Math.cos(lat) * Math.sin(angularDistance)  * Math.cos(headingRad));
    double lng2Rad = lng + Math.atan2(Math.sin(headingRad) * Math.sin(angularDistance) * Math
        .cos(lat), Math.cos(angularDistance) - Math.sin(lat) * Math.sin(lat2Rad));

    // Normalize the longitude.
    lng2Rad = ((lng2Rad + Math.PI) % (2 * Math.PI)) - Math.PI;
    return new Pair<Double, Double>(lat2Rad, lng2Rad);
  }

}

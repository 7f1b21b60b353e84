package com.google.android.location.localizer;

import com.google.android.location.data.Pair;
import com.google.android.location.data.Position;
import com.google.android.location.data.WifiApPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Implements the Max LRE localizer. Interface based to allow for
 * multiple implementations.
 *
 */
class MaxLreLocalizer implements WifiLocalizerInterface {

  private static final Logger logger = Logger.getLogger(MaxLreLocalizer.class.getName());

  private static final Set<Long> NULL_OUTLIERS = Collections.emptySet();

  /**
   * Distance in whole meters from cell (0,0) to cell (lat,lng), with cells of 3.75 m. For example,
   * [3][4] gives 11.25 m and 15 m, which is 18.75 m, stored as 18.
   */
  static final int[][] GRID_DISTANCE = new int[120][120];

  private static final WifiLocalizerInterface wifiCircleIntersector;

  // A PDF of signal strengths versus distances.
  private final List<DistanceDist> platformProfile;

  static {
    wifiCircleIntersector = new WifiLocationEstimator();
    for (int lat = 0; lat < 120; lat++) {
      for (int lng = 0; lng < 120; lng++) {
        GRID_DISTANCE[lat][lng] = computeDistanceFromEdgeOfGrid(lat, lng);
      }
    }
  }

  private static final Comparator<DistanceDist> rssiComparatorLowerFirst = new Comparator<DistanceDist>() {
    @Override
    public int compare(final DistanceDist lhs, final DistanceDist rhs) {
      return lhs.metricValue - rhs.metricValue;
    }
  };

  /**
   * Sorts with the highest quality metric first.
   */
  private static final Comparator<Pair<Long, WifiApPosition>> LRE_HIGHER_QUALITY_FIRST =
      new Comparator<Pair<Long, WifiApPosition>>() {
    @Override
    public int compare(Pair<Long, WifiApPosition> p1, Pair<Long, WifiApPosition> p2) {
      return Double.compare(qualityMetric(p2.second), qualityMetric(p1.second));
    }
  };

  /**
   * One matrix per instance, reset at the start of each call, so calls on the same instance must
   * not overlap.
   */
  private final MaxLreProbMatrix matrix = new MaxLreProbMatrix(40);

  public MaxLreLocalizer(List<DistanceDist> platformProfile) {
    this.platformProfile = platformProfile;
  }

  static int computeDistanceFromEdgeOfGrid(int lat, int lng) {
    double latDistMeters = lat * 3.75;
    double lngDistMeters = lng * 3.75;
    return (int) Math.sqrt(latDistMeters * latDistMeters + lngDistMeters * lngDistMeters);
  }

  @Override
  public WifiLocationResult getEstimatedPosition(
      Map<Long, WifiApPosition> apResults, Map<Long, Integer> signalStrengths) {
    Set<Long> outlierIds = detectOutliers(apResults);
    // This also covers an empty map (0 == 0), so computeSimpleCentroid never divides by zero.
    if (outlierIds.size() == apResults.size()) {
      return createEmptyReply();
    }
    Map<Long, WifiApPosition> apResultsWithoutOutliers = removeOutliers(apResults, outlierIds);
    matrix.resetMatrix();

    Position matrixCenter = computeSimpleCentroid(apResultsWithoutOutliers);

    Pair<Position, Double> locationAndConfidence =
        runFastMaxLREWithAPRanking(apResultsWithoutOutliers, signalStrengths, matrixCenter, matrix);

    if (locationAndConfidence == null) {
      return createEmptyReply();
    }

    Position position = locationAndConfidence.first;
    if (position == null) {
      logger.info("No location found by lre localizer");
      return createEmptyReply();
    }
    double maxLreConfidence = locationAndConfidence.second;
    int confidenceForClient = 80;
    // The confidence from runFastMaxLREWithAPRanking is floored at 0.3, so this branch means the
    // quality sum was 0.3 or less, for example when only medium-confidence APs were used.
    if (maxLreConfidence <= 0.3) {
      confidenceForClient = 78;
    }
    return new WifiLocationResult(position, confidenceForClient, outlierIds);
  }

  private WifiLocationResult createEmptyReply() {
    return new WifiLocationResult(null, 0, NULL_OUTLIERS);
  }

  private Pair<Position, Double> runFastMaxLREWithAPRanking(
      Map<Long, WifiApPosition> apResults, Map<Long, Integer> signalStrengths,
      Position matrixCenter, MaxLreProbMatrix matrix) {

    List<Pair<Long, WifiApPosition>> usedLreResults = new ArrayList<Pair<Long, WifiApPosition>>();
    List<Pair<Long, WifiApPosition>> minkUsedResults = new ArrayList<Pair<Long, WifiApPosition>>();
    double totalEffectiveNumberOfApsUsed = 0.0;

    // Prepare the list of LRE APs and count how many we have to determine if we have
    // sufficient to proceed to matrix computation.
    for (Map.Entry<Long, WifiApPosition> entry : apResults.entrySet()) {
      Long ap = entry.getKey();
      WifiApPosition apPos = entry.getValue();
      if (apPos.positionType == WifiApPosition.PositionType.HIGH_CONFIDENCE) {
        usedLreResults.add(new Pair<Long, WifiApPosition>(ap, apPos));
        totalEffectiveNumberOfApsUsed += qualityMetric(apPos);
      } else if (apPos.positionType == WifiApPosition.PositionType.MEDIUM_CONFIDENCE) {
        minkUsedResults.add(new Pair<Long, WifiApPosition>(ap, apPos));
      }
    }
    if (usedLreResults.isEmpty() && minkUsedResults.isEmpty()) {
      logger.info("No lre nor minK results found. Returning matrixCenter");
      return new Pair<Position, Double>(matrixCenter, 0.0);
    }

    Collections.sort(usedLreResults, LRE_HIGHER_QUALITY_FIRST);

    double currentSum = 0;
    for (Pair<Long, WifiApPosition> resultPair : usedLreResults) {
      WifiApPosition apPos = resultPair.second;
      currentSum += qualityMetric(apPos);
      Long ap = resultPair.first;
      // Every high- or medium-confidence AP needs an entry in signalStrengths, because the Integer
      // is unboxed to int here.
      addApToMatrix(ap, apPos, signalStrengths.get(ap), matrixCenter, matrix);
    }
    boolean lowConfidence = false;
    // If we don't have enough high quality results, then try to enhance it with
    // some lower quality results.
    if (currentSum < 8.0) {
      for (Pair<Long, WifiApPosition> resultPair : minkUsedResults) {
        // Set only when at least one medium-confidence AP is actually added.
        lowConfidence = true;
        WifiApPosition apPos = resultPair.second;
        Long ap = resultPair.first;
        addApToMatrix(ap, apPos, signalStrengths.get(ap), matrixCenter, matrix);
      }
    }
    Position.PositionBuilder computedPosition = matrix.computeDominantCircle(
        0.4, matrixCenter, 3.75);
    // The 1.5 widening applies only when the radius was not already grown to cover the APs.
    if (!adjustCircleSize(computedPosition, usedLreResults)) {
      if (lowConfidence) {
        computedPosition.accuracyMm = (int)(computedPosition.accuracyMm * 1.5);
      }
    }

    Position finalComputedPosition = computedPosition.build();
    // apResults here is the outlier-free map, so at least one non-outlier AP must lie within 75 m
    // or the call yields no location.
    if (hasBadClusters(finalComputedPosition, apResults)) {
      logger.info("Not returning location as no APs within 75 meters of location.");
      return null;
    }

    return Pair.create(finalComputedPosition, Math.max(currentSum, 0.3));
  }

  /**
   * Obtain the probability density function for a particular RSSI. This gives the probability
   * that you are a certain distance from a scan with that RSSI.
   */
  private DistanceDist fetchDistancePdfForSignal(final int signal) {
    final DistanceDist searchKey = new DistanceDist(signal, -1, -1, null);
    // binarySearch needs platformProfile sorted ascending by metricValue. Only an exact RSSI match
    // is found, and any other signal falls back to the flat weights.
    final int index = Collections.binarySearch(platformProfile, searchKey, rssiComparatorLowerFirst);
    if (index < 0) {
      return null;
    }
    final DistanceDist distPdf = platformProfile.get(index);
    // Entries built from fewer than 100 samples are treated as having no profile.
    return distPdf.numSamples < 100 ? null : distPdf;
  }

  /**
   * Update the probability matrix using a circle representing an AP.
   */
  private void addApToMatrix(Long ap, WifiApPosition apPos,
      int rssi, Position matrixCenter, MaxLreProbMatrix matrix) {
    // The matrix works in whole cells of 3.75 m, the same cell size as GRID_DISTANCE and the value
    // passed to computeDominantCircle; lat cells count north, lng cells east. Truncation toward
    // zero moves each AP to the cell nearer the center.
    int apLatRelMatrixCenterCells = (int)
      (LocalizerUtil.relativeLatMeters(apPos, matrixCenter) / 3.75);
    int apLngRelMatrixCenterCells = (int)
      (LocalizerUtil.relativeLngMeters(apPos, matrixCenter) / 3.75);

    DistanceDist distPdf = fetchDistancePdfForSignal(rssi);
    int distProbLen = 0;
    int distProbOffset = 0;
    boolean distPdfIsNull = true;

    if (distPdf != null && distPdf.prob.length > 0) {
      distPdfIsNull = false;
      distProbLen = distPdf.prob.length;
      distProbOffset = distPdf.indexOffset;
    }

    for (int lat = -40; lat <= 40; lat++) {
      int latRelApLatCells = Math.abs(lat - apLatRelMatrixCenterCells);
      for (int lng = -40; lng <= 40; lng++) {

        int lngRelApLngCells = Math.abs(lng - apLngRelMatrixCenterCells);
        int distanceFromAp;
        // Offsets are absolute cell counts, so an AP far from the centroid can reach 120 or more
        // and fall outside the table.
        if (lngRelApLngCells < 120 && latRelApLatCells < 120) {
          distanceFromAp = GRID_DISTANCE[latRelApLatCells][lngRelApLngCells];
        } else {
          // Outside the precomputed distance table.
          distanceFromAp = computeDistanceFromEdgeOfGrid(latRelApLatCells, lngRelApLngCells);
        }

        double probMultiplier;
        // Without a usable profile, a flat weight is used: 0.5 within 75 m of the AP and 0.05
        // beyond.
        if (distPdfIsNull) {
         if (distanceFromAp < 75) {
           probMultiplier = 0.5;
         } else {
           probMultiplier = 0.05;
         }
        } else {
          // Distances before the first bin take prob[0], and distances past the last bin take the
          // last value, so every cell gets a probability.
          if (distanceFromAp < distProbOffset) {
            probMultiplier = distPdf.prob[0];
          } else if (distanceFromAp >= distProbOffset + distProbLen) {
            probMultiplier = distPdf.prob[distProbLen - 1];
          } else {
            probMultiplier = distPdf.prob[distanceFromAp - distProbOffset];
          }
        }

        matrix.updateCell(lat, lng, probMultiplier);
      }
    }
  }

  private static double qualityMetric(WifiApPosition pos) {
    // Uncertainty is clamped to at least 10 m. For example, 25000 mm gives 0.8, and 5000 mm counts
    // as 10 m and gives 2.0.
    double accuracyMeters = Math.max(pos.horizontalUncertaintyMm / 1000.0, 10.0);
    return 20.0 / accuracyMeters;
  }

  private boolean hasBadClusters(Position computedPosition, Map<Long, WifiApPosition> apResults) {
    for (WifiApPosition ap : apResults.values()) {
      if (LocalizerUtil.fastDistanceMeters(computedPosition, ap) <= 75) {
        return false;
      }
    }
    return true;
  }

  /**
   * Checks each AP that is used in the computation to see if they
   * are located outside of the resulting Max LRE circle. If one is, we
   * adjust the radius of the circle to be large enough to encompass it.
   */
  private boolean adjustCircleSize(
      Position.PositionBuilder computedPosition, List<Pair<Long, WifiApPosition>> lreResults) {
    double maxDistFromCentroidMeters = 0;
    for (Pair<Long, WifiApPosition> result : lreResults) {
      WifiApPosition apPos = result.second;
      // APs with 40 m or more uncertainty cannot force the radius larger.
      if (apPos.horizontalUncertaintyMm < 40000) { // Ignore >40m radius AP circles.
        double distFromCentroid = LocalizerUtil.fastDistanceMeters(computedPosition, apPos);
        maxDistFromCentroidMeters = Math.max(maxDistFromCentroidMeters, distFromCentroid);
      }
    }
    // Shrinks the farthest distance by 1.2, so that AP ends up just outside the radius. For
    // example, a farthest AP at 60 m gives 50000 mm, and the accuracy is only ever raised, never
    // lowered.
    int maxDistFromCentroidMm = (int)(1000 * maxDistFromCentroidMeters / 1.2);
    if (maxDistFromCentroidMm > computedPosition.accuracyMm) {
      computedPosition.accuracyMm = maxDistFromCentroidMm;
      return true;
    }
    return false;
  }

  private Position computeSimpleCentroid(Map<Long, WifiApPosition> apResult) {
    double latDeg = 0;
    double lngDeg = 0;
    for (WifiApPosition wifiPos : apResult.values()) {
      latDeg += LocalizerUtil.e7ToDegrees(wifiPos.latE7);
      lngDeg += LocalizerUtil.e7ToDegrees(wifiPos.lngE7);
    }
    latDeg /= apResult.size();
    lngDeg /= apResult.size();
    // A plain average of degrees, given a fixed 75000 mm accuracy.
    return new Position(LocalizerUtil.degreesToE7(latDeg),
                        LocalizerUtil.degreesToE7(lngDeg),
                        75000);
  }

  private Map<Long, WifiApPosition> removeOutliers(Map<Long, WifiApPosition> apPositions,
      Set<Long> outliers) {
    // Remove outliers
    Map<Long, WifiApPosition> apResultsWithoutOutliers = new HashMap<Long, WifiApPosition>();
    for (Map.Entry<Long, WifiApPosition> entry : apPositions.entrySet()) {
      if (!outliers.contains(entry.getKey())) {
        apResultsWithoutOutliers.put(entry.getKey(), entry.getValue());
      }
    }
    return apResultsWithoutOutliers;
  }

  private Set<Long> detectOutliers(Map<Long, WifiApPosition> apPositions) {
    // We are using 2 schemes to detect outliers. First one is based on having an
    // invalid intersection of candidate locations derived from access points, and the
    // second is based on clustering of access points.
    Set<Long> outliers = detectOutliersUsingCircleIntersection(apPositions);
    // An AP is an outlier if either scheme flags it.
    outliers.addAll(detectOutliersUsingLargestCluster(apPositions));
    return outliers;
  }

  private Set<Long> detectOutliersUsingCircleIntersection(Map<Long, WifiApPosition> apPositions) {
    WifiLocationResult intersectResult = wifiCircleIntersector.getEstimatedPosition(
        apPositions, null);
    return new HashSet<Long>(intersectResult.getOutliers());
  }

  /**
   * We bucketize the access points into different clusters, where each access point in a
   * cluster lies within a fixed distance of at least one other access point of that cluster.
   * Access points in clusters smaller than the largest cluster are reported as outliers.
   */
  private Set<Long> detectOutliersUsingLargestCluster(Map<Long, WifiApPosition> apMap) {
    List<ApCluster> clusters = new ArrayList<ApCluster>();
    List<ApCluster> filteredClusters = new ArrayList<ApCluster>();
    List<ApCluster> toBeMerged = new ArrayList<ApCluster>();

    // Incremental single-linkage clustering. Each AP starts its own cluster and absorbs every
    // existing cluster holding a member within range. All other clusters carry over unchanged.
    for (Map.Entry<Long, WifiApPosition> entry : apMap.entrySet()) {
      Long ap = entry.getKey();
      toBeMerged.add(new ApCluster(Pair.create(ap, entry.getValue())));
      for (ApCluster cluster : clusters) {
        if (apInCluster(entry.getValue(), cluster)) {
          toBeMerged.add(cluster);
        } else {
          filteredClusters.add(cluster);
        }
      }
      filteredClusters.add(unionClusters(toBeMerged));
      toBeMerged.clear();
      clusters.clear();
      clusters.addAll(filteredClusters);
      filteredClusters.clear();
    }

    // Sort descending based on number of elements in each cluster.
    Collections.sort(clusters, new LargerClusterFirst());
    Set<Long> outliers = new HashSet<Long>();
    if (clusters.size() > 0) {
      List<Pair<Long, WifiApPosition>> largestCluster = clusters.get(0).getApCluster();
      for (int i = 1; i < clusters.size(); ++i) {
        List<Pair<Long, WifiApPosition>> cluster = clusters.get(i).getApCluster();
        // Clusters tied in size with the largest are kept, so two equal-size clusters yield no
        // outliers from this scheme.
        if (cluster.size() < largestCluster.size()) {
          // Every access point of a cluster smaller than the largest one is an outlier.
          for (Pair<Long, WifiApPosition> ap : cluster) {
            outliers.add(ap.first);
          }
        }
      }
    }
    return outliers;
  }

  private class LargerClusterFirst implements Comparator<ApCluster> {
    @Override
    public int compare(ApCluster c1, ApCluster c2) {
      // Sorts by size, largest first.
      return c2.getApCluster().size() - c1.getApCluster().size();
    }
  }

  private static class ApCluster {
    private List<Pair<Long, WifiApPosition>> apCluster;
    ApCluster() {
      apCluster = new ArrayList<Pair<Long, WifiApPosition>>();
    }
    ApCluster(Pair<Long, WifiApPosition> initialEntry) {
      apCluster = new ArrayList<Pair<Long, WifiApPosition>>();
      apCluster.add(initialEntry);
    }

    public List<Pair<Long, WifiApPosition>> getApCluster() {
      return apCluster;
    }
  }

  private ApCluster unionClusters(List<ApCluster> clusters) {
    ApCluster newCluster = new ApCluster();
    for (ApCluster c : clusters) {
      newCluster.getApCluster().addAll(c.getApCluster());
    }
    return newCluster;
  }

  private boolean apInCluster(WifiApPosition apEntry, ApCluster c) {
    for (Pair<Long, WifiApPosition> p : c.getApCluster()) {
      if (intersects(apEntry, p.second)) {
        return true;
      }
    }
    return false;
  }

  private boolean intersects(WifiApPosition apEntry1, WifiApPosition apEntry2) {
    // Linkage threshold for clustering, in the units of computeDistance.
    return LocalizerUtil.computeDistance(apEntry1, apEntry2) <= 200;
  }
}

package com.google.android.location.localizer;

import com.google.android.location.data.LevelModel;
import com.google.android.location.data.LevelSelector;
import com.google.android.location.data.Position;
import com.google.android.location.data.WifiApPosition;
import com.google.android.location.os.Os;
import com.google.android.location.utils.logging.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Wrapper around model-based localization. Combines all the components of the
 * model localizer and models together with very little other logic.
 */
public class ModelLocalizerV2 implements WifiLocalizerInterface {
  // Length of time to pool strength values from previous scans
  protected static final long AVERAGING_WINDOW_MILLIS = 8000;

  /**
   * Holder for model matching results
   */
  static class LevelClusterMatchResult {
    private String bestMatchCluster;
    private int confidence;
    private int numMatchingMacs;
    Map<String, Integer> matchCounts =
        Collections.synchronizedMap(new HashMap<String, Integer>());

    public String getBestMatchCluster() {
      return bestMatchCluster;
    }

    public int getConfidence() {
      return confidence;
    }

    public void incrementMatchCount(String level) {
      Integer count = matchCounts.get(level);
      if (count != null) {
        matchCounts.put(level, count + 1);
      } else {
        matchCounts.put(level, 1);
      }
    }

    public void computePrediction() {
      String maxKey = null;
      int maxCount = -1;
      int totalCount = 0;

      for (Map.Entry<String, Integer> clusterAndCount : matchCounts.entrySet()) {
        totalCount += clusterAndCount.getValue();
        // Strict comparison keeps the first of tied counts in map iteration order. Ties give
        // confidence 0 either way, so the pick among them is never used.
        if (clusterAndCount.getValue() > maxCount) {
          maxCount = clusterAndCount.getValue();
          maxKey = clusterAndCount.getKey();
        }
      }

      bestMatchCluster = maxKey;
      numMatchingMacs = maxCount;
      // Confidence is the winning cluster's votes minus all other votes, clamped to 0..9. With
      // counts {A:5, B:2} it is 5 - 2 = 3, and a tie such as {A:3, B:3} gives 0. With no votes
      // maxCount stays -1, so the raw value is -1 - 1 = -2, clamped to 0, and bestMatchCluster
      // stays null.
      confidence = maxCount - (totalCount - maxCount);
      confidence = Math.min(confidence, 9);
      confidence = Math.max(confidence, 0);
    }

    @Override
    public String toString() {
      return "LevelClusterMatchResult [bestMatchCluster=" + bestMatchCluster
          + ", numMatchingAps=" + numMatchingMacs + ", confidence="
          + confidence + ", matchCounts=" + matchCounts.toString() + "]";
    }
  }

  private final Os os;
  private final WifiNormalizer normalizer;

  private Map<Long, Integer> previousStrengths;
  private long previousScanTimeMillisSinceBoot;

  private final ModelStateManager modelStateManager;


  public ModelLocalizerV2(Os os, ModelStateManager modelStateManager) {
    this.os = os;
    this.normalizer = new WifiNormalizer(os);
    this.modelStateManager = modelStateManager;
  }

  /**
   * As the three-argument form, with missing models always requested.
   */
  @Override
  public WifiLocationResult getEstimatedPosition(
      Map<Long, WifiApPosition> accessPoints, Map<Long, Integer> signalStrengths) {
    return getEstimatedPosition(accessPoints, signalStrengths, 0);
  }

  /**
   * Compute an estimated position.
   *
   * @param signalStrengths Map of MAC address to signal strength.
   * @return the location result, or null for an unknown location.
   */
  public WifiLocationResult getEstimatedPosition(
      Map<Long, WifiApPosition> accessPoints,
      Map<Long, Integer> signalStrengths, long locationReportPeriodMs) {
    WifiLocationResult retval = null;

    Map<Long, Integer> augmentedSigStrengths = new HashMap<Long, Integer>();

    long nowMillisSinceBoot = os.millisSinceBoot();
    final long nowMillisSinceEpoch = os.millisSinceEpoch();
    
    // We need to pool observations from multiple scans for this to work at all:
    if (nowMillisSinceBoot - previousScanTimeMillisSinceBoot < AVERAGING_WINDOW_MILLIS
        && previousStrengths != null) {
      // Add all the old mojo
      augmentedSigStrengths.putAll(previousStrengths);
    }

    // Put in the new stuff. Might over-write the older observations, but that
    // is OK.
    Map<Long, Integer> normalizedSignalStrengths = normalizer.normalize(signalStrengths);
    // Current readings replace pooled ones for the same MAC. The pool is used only when the
    // previous scan was less than AVERAGING_WINDOW_MILLIS ago and a previous scan exists.
    augmentedSigStrengths.putAll(normalizedSignalStrengths);

    Logger.d("ModelLocalizerV2", "Orig AP count: "
        + normalizedSignalStrengths.size() + " Augmented AP count: "
        + augmentedSigStrengths.size());

    previousScanTimeMillisSinceBoot = nowMillisSinceBoot;
    // Only this scan's normalized values are kept, not the pooled map, so pooling never reaches
    // back more than one earlier scan.
    previousStrengths = normalizedSignalStrengths;

    // Do classification into areas.
    LevelClusterMatchResult levelClusterMatch =
        getLevelClusterMatch(augmentedSigStrengths, nowMillisSinceEpoch);
    Logger.d("ModelLocalizerV2", "Cluster result is: " + levelClusterMatch);

    // A cluster is used only when it outvotes all other clusters combined by at least two access
    // points. This also rules out a null best cluster and any tie.
    if (levelClusterMatch.getConfidence() >= 2) {
      String cluster = levelClusterMatch.getBestMatchCluster();

      // Get or request the level selector
      LevelSelector curLevelSelector = modelStateManager.getLevelSelector(
          cluster, nowMillisSinceEpoch, locationReportPeriodMs <= 20000);

      // A missing selector or model leaves retval null. makeRequest runs on every path, including
      // a successful one.
      if (curLevelSelector == null) {
        // If we don't have it, make sure it will come down, then just punt.
        modelStateManager.makeRequest();
      } else {
        Logger.d("ModelLocalizerV2", "Hit cached level selector: "
            + levelClusterMatch.getBestMatchCluster());
        final LevelSelector.LevelResult levelResult =
            curLevelSelector.classifyFloor(augmentedSigStrengths);
        Logger.d("ModelLocalizerV2", "Level model result is: " + levelResult);

        //
        // At this point we try and get the level model corresponding
        // to the most probable choice. If this one isn't available, then
        // we should return null
        //
        String currentLevel = levelResult.getMostProbableLevel();

        LevelModel model = modelStateManager.getLevelModel(currentLevel,
            nowMillisSinceEpoch, locationReportPeriodMs <= 20000);

        if (model == null) {
          // If we don't have it, make sure it will come down, then just punt.
          modelStateManager.makeRequest();
        } else {
          Logger.d("ModelLocalizerV2", "Hit cached level model: "
              + currentLevel);
          final LevelModel.LevelModelResult lmr =
              model.computeBestLocation(augmentedSigStrengths);
          Logger.d("ModelLocalizerV2", "Level Model Result is: " + lmr
              + " time: " + nowMillisSinceEpoch);

          // Populate result object. The position confidence is derived from
          // the level probability, the result confidence from the cluster
          // match, both offset by 100.
          Position p = new Position(lmr.latE7, lmr.lngE7, lmr.accuracyMm,
              Math.round(levelResult.getProbability() * 10.0F - 1.0F) + 100,
              currentLevel, model.getLevelNumberE3());
          // The position confidence above maps level probability p to round(10p - 1) + 100, so p =
          // 1.0 gives 109, p = 0.5 gives 104 and p = 0 gives 99. The result confidence here is
          // 102..109, since this path needs a cluster confidence of at least 2.
          retval = new WifiLocationResult(p,
              levelClusterMatch.getConfidence() + 100,
              new HashSet<Long>() /* models don't have these */);
          // Async request more models
          modelStateManager.makeRequest();
        }
      }
    } else {
      // If we don't have it, make sure it will come down, then just punt.
      modelStateManager.makeRequest();
    }
    return retval;
  }

  /**
   * Pick a model for the list of MAC addresses
   *
   * @param signalStrengths MAC addresses and signal strengths
   */
  LevelClusterMatchResult getLevelClusterMatch(
      Map<Long, Integer> signalStrengths, long nowMillisSinceEpoch) {
    LevelClusterMatchResult retval = new LevelClusterMatchResult();

    for (long mac : signalStrengths.keySet()) {
      String level =
          modelStateManager.getLevelClusterFeatureId(mac, nowMillisSinceEpoch);

      if (level != null) {
        Logger.d("ModelLocalizerV2", "Hit cached mac address: " + mac + ":"
            + level);
        // A null feature id is skipped without logging, and an empty one is logged but casts no
        // vote. Each MAC votes at most once because map keys are unique.
        if (!"".equals(level)) {
          retval.incrementMatchCount(level);
        }
      }
    }

    retval.computePrediction();
    return retval;
  }
}

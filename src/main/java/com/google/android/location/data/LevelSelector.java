/*
 * Picks the floor within a level cluster. classifyFloor sums, per level, each scanned AP's
 * Gaussian log-likelihood or a fixed penalty for APs the level lacks, tracks the best level as it
 * goes, and turns the scores into a softmax share for the winner. The levelId it returns names the
 * LevelModel to use next.
 */
package com.google.android.location.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The floor classifier of one level cluster (about one building). Each level keeps, per access
 * point, the mean and the standard deviation of its normalized RSSI there; a scan is scored
 * against every level as a naive Bayes product of Gaussians. Built by LevelSelectorFactory.
 */
public class LevelSelector {
  /** Log-likelihood of a scanned AP that the level does not list: a miss of about 3.5 sigma. */
  private static final double UNLISTED_AP_LOG_LIKELIHOOD = -7.0;

  /**
   * Mean and spread of one AP's normalized RSSI on one level.
   */
  static class ApSignal {
    final float meanRssi;
    final float stdDevRssi;

    ApSignal(float meanRssi, float stdDevRssi) {
      this.meanRssi = meanRssi;
      this.stdDevRssi = stdDevRssi;
    }
  }

  static class Level {
    final String levelId;
    final Map<Long, ApSignal> aps;

    Level(String levelId, Map<Long, ApSignal> aps) {
      this.levelId = levelId;
      this.aps = aps;
    }
  }

  public static class LevelResult {
    private final String mostProbableLevel;
    private final float probability;

    LevelResult(String mostProbableLevel, float probability) {
      this.mostProbableLevel = mostProbableLevel;
      this.probability = probability;
    }

    /** The feature id of the level, the key of its LevelModel. */
    public String getMostProbableLevel() {
      return mostProbableLevel;
    }

    /** In 0..1. */
    public float getProbability() {
      return probability;
    }

    @Override
    public String toString() {
      return "LevelResult [level=" + mostProbableLevel + ", probability=" + probability + "]";
    }
  }

  private final List<Level> levels;

  LevelSelector(List<Level> levels) {
    this.levels = levels;
  }

  /**
   * Returns the most likely level for the normalized RSSI per MAC, with its probability among
   * all levels of the cluster.
   */
  public LevelResult classifyFloor(Map<Long, Integer> normalizedRssi) {
    List<Double> logLikelihoods = new ArrayList<Double>();
    // Starts at the first level; a tie keeps the earlier level, as only a strictly greater score
    // takes over.
    int best = 0;
    for (Level level : levels) {
      double logLikelihood = 0;
      for (Map.Entry<Long, Integer> scanned : normalizedRssi.entrySet()) {
        ApSignal ap = level.aps.get(scanned.getKey());
        if (ap == null) {
          logLikelihood += UNLISTED_AP_LOG_LIKELIHOOD;
        } else {
          // Spreads under 1 dB are raised to 1, so a near-zero deviation cannot let one AP swamp
          // the score.
          double sigma = Math.max(ap.stdDevRssi, 1.0);
          double z = (scanned.getValue() - ap.meanRssi) / sigma;
          // Log of a normal density without its constant term, which is the same for every level.
          // Example: RSSI -70 with mean -65 and sigma 5 gives z = -1 and -0.5 - ln 5 ≈ -2.11.
          logLikelihood += -0.5 * z * z - Math.log(sigma);
        }
      }
      logLikelihoods.add(logLikelihood);
      if (logLikelihood > logLikelihoods.get(best)) {
        best = logLikelihoods.size() - 1;
      }
    }
    double sum = 0;
    for (double logLikelihood : logLikelihoods) {
      // Subtracting the best score before exp keeps it from underflowing; the best level adds
      // exp(0) = 1.
      sum += Math.exp(logLikelihood - logLikelihoods.get(best));
    }
    // 1 / sum is the winner's share. Example: two levels scoring -10 and -12 give sum 1 + e^-2 ≈
    // 1.135, so 0.88.
    return new LevelResult(levels.get(best).levelId, (float) (1.0 / sum));
  }
}

/*
 * Holds one parsed entry of MetricModel; the array is kept as given, not copied.
 */
package com.google.android.location.localizer;

/**
 * For one RSSI value, the likelihood of each distance from the device to the access point, in
 * bins of one whole meter: prob[i] is the likelihood at indexOffset + i meters.
 */
class DistanceDist {
  /** The RSSI in dBm, as scanned (not normalized). */
  final int metricValue;
  /** The number of readings the entry was built from. */
  final int numSamples;
  /** The distance in meters of prob[0]. */
  final int indexOffset;
  /**
   * Its length sets the covered range: with indexOffset 3 and four entries, the distances are 3 to
   * 6 meters.
   */
  final double[] prob;

  DistanceDist(int metricValue, int numSamples, int indexOffset, double[] prob) {
    this.metricValue = metricValue;
    this.numSamples = numSamples;
    this.indexOffset = indexOffset;
    this.prob = prob;
  }
}

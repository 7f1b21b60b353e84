/*
 * Accumulates per-cell likelihood factors over a square grid around a centre, then reduces the
 * grid to one circle. Callers reset the matrix, apply factors through updateCell, and then call
 * computeDominantCircle with the same centre and cell size used for the offsets. The grid size is
 * fixed at construction.
 */
package com.google.android.location.localizer;

import com.google.android.location.data.LatLng;
import com.google.android.location.data.Position;

import java.util.Arrays;

/**
 * The MaxLre likelihood grid: (2 * halfWidthCells + 1) cells a side around a centre position.
 * updateCell(lat, lng, p) takes the offset of the cell in cells, north first, then east. A cell
 * holds the product of the factors given to it, kept as a sum of logs so that many small
 * factors do not underflow.
 */
class MaxLreProbMatrix {
  private final int halfWidthCells;
  private final double[][] logProb;

  MaxLreProbMatrix(int halfWidthCells) {
    this.halfWidthCells = halfWidthCells;
    this.logProb = new double[2 * halfWidthCells + 1][2 * halfWidthCells + 1];
  }

  /** Sets every cell back to a product of 1. */
  void resetMatrix() {
    for (double[] row : logProb) {
      Arrays.fill(row, 0.0);
    }
  }

  void updateCell(int lat, int lng, double probMultiplier) {
    // Offsets run from -halfWidthCells to +halfWidthCells, and anything outside throws
    // ArrayIndexOutOfBoundsException. A factor of 0 adds negative infinity, so that cell can never
    // join the dominant region.
    logProb[lat + halfWidthCells][lng + halfWidthCells] += Math.log(probMultiplier);
  }

  /**
   * The dominant region is every cell whose likelihood is at least threshold times the largest
   * one. The circle is centred on the likelihood-weighted mean of those cells, and its radius
   * reaches the far edge of the farthest of them. The confidence is left unset.
   */
  Position.PositionBuilder computeDominantCircle(double threshold, Position center,
      double cellSizeMeters) {
    double maxLog = Double.NEGATIVE_INFINITY;
    for (double[] row : logProb) {
      for (double v : row) {
        maxLog = Math.max(maxLog, v);
      }
    }
    // Comparing logs avoids exponentiating: with threshold 0.5, a cell qualifies when its log is
    // within log 0.5 of the largest.
    double minLog = maxLog + Math.log(threshold);
    double sum = 0;
    double latSum = 0;
    double lngSum = 0;
    for (int i = 0; i < logProb.length; i++) {
      for (int j = 0; j < logProb.length; j++) {
        if (logProb[i][j] >= minLog) {
          // Dividing by the largest likelihood before exp keeps the top cell at 1, so the weights
          // cannot all underflow to zero.
          double p = Math.exp(logProb[i][j] - maxLog);
          sum += p;
          latSum += p * (i - halfWidthCells);
          lngSum += p * (j - halfWidthCells);
        }
      }
    }
    double latCells = latSum / sum;
    double lngCells = lngSum / sum;
    double maxDistCells = 0;
    for (int i = 0; i < logProb.length; i++) {
      for (int j = 0; j < logProb.length; j++) {
        if (logProb[i][j] >= minLog) {
          double dLat = i - halfWidthCells - latCells;
          double dLng = j - halfWidthCells - lngCells;
          maxDistCells = Math.max(maxDistCells, Math.sqrt(dLat * dLat + dLng * dLng));
        }
      }
    }
    LatLng latLng = LocalizerUtil.relativeLatLngToAbsolutePosition(
        (int) Math.round(latCells * cellSizeMeters), (int) Math.round(lngCells * cellSizeMeters),
        center);
    Position.PositionBuilder builder = new Position.PositionBuilder().latLng(
        latLng.latE7, latLng.lngE7);
    // The extra half cell reaches the far edge of the farthest cell. Two equal cells at offsets 0
    // and +1 north give a centre 0.5 cells north and a farthest distance of 0.5; with 10 m cells
    // that is 10000 mm.
    builder.accuracyMm = (int) ((maxDistCells + 0.5) * cellSizeMeters * 1000);
    return builder;
  }
}

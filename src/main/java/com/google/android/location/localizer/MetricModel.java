/*
 * Loads the MaxLre RSSI-to-distance table from a text stream into a list of DistanceDist, one per
 * parsed line, all or nothing.
 */
package com.google.android.location.localizer;

import com.google.android.location.utils.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The distance model of MaxLre, read from the raw resource nlp_metricmodel. The stream is text,
 * one entry per line, numbers separated by blanks:
 *
 * <pre>
 *   metricValue numSamples indexOffset prob0 prob1 ...
 * </pre>
 *
 * metricValue is the RSSI in dBm, numSamples the number of readings behind the entry, and probI
 * the relative likelihood of a distance of indexOffset + I whole meters (see DistanceDist). The
 * lines are in ascending metricValue order, one per value. Blank lines and lines starting with '#'
 * are skipped.
 */
class MetricModel {
  private final List<DistanceDist> signalDistribution;

  private MetricModel(List<DistanceDist> signalDistribution) {
    this.signalDistribution = signalDistribution;
  }

  /**
   * Reads the model and closes the stream. A stream that cannot be read or parsed gives an empty
   * model, and MaxLre then uses its flat weights.
   */
  static MetricModel fromStream(InputStream in) {
    List<DistanceDist> dists = new ArrayList<DistanceDist>();
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
      try {
        String line;
        while ((line = reader.readLine()) != null) {
          line = line.trim();
          // Trimming first lets indented comments and lines of only blanks be skipped too.
          if (line.length() == 0 || line.startsWith("#")) {
            continue;
          }
          String[] fields = line.split("\\s+");
          // The first three fields are the header. A line of exactly three fields gives an empty
          // prob array, and fewer than three throws, which discards the whole model.
          double[] prob = new double[fields.length - 3];
          for (int i = 0; i < prob.length; i++) {
            prob[i] = Double.parseDouble(fields[i + 3]);
          }
          // Entries are kept in file order; nothing here sorts them or checks for repeated
          // metricValues.
          dists.add(new DistanceDist(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
              Integer.parseInt(fields[2]), prob));
        }
      } finally {
        // Closing the reader also closes the given stream.
        reader.close();
      }
    } catch (IOException | RuntimeException e) {
      Logger.w("MetricModel", "Unreadable metric model, using none: " + e);
      // A failure on any line drops the lines already read, so the model is never partial.
      dists.clear();
    }
    return new MetricModel(dists);
  }

  /** The entries in ascending metricValue order. */
  List<DistanceDist> getSignalDistribution() {
    return signalDistribution;
  }
}

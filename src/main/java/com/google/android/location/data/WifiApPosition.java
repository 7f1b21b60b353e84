/*
 * Holds a server-supplied access point position and, at construction, ranks how it may be used for
 * locating into one of four PositionTypes, from validity, its own uncertainty and server
 * confidence. WIFI_AP_SAVER writes and reads the fields as six ints in a fixed order. The type is
 * not written; the constructor rebuilds it on load, and the saver restores the outlier count after
 * construction.
 */
package com.google.android.location.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The position of a Wi-Fi access point as the server gave it, with the uncertainty of the AP's
 * own location and the kind of estimate it allows.
 */
public class WifiApPosition extends Position {

  /** Uncertainty given when the server sends none. */
  private static final int DEFAULT_HORIZONTAL_UNCERTAINTY_MM = 40000;
  /** Lowest server confidence at which an AP without an uncertainty is MEDIUM_CONFIDENCE. */
  private static final int MEDIUM_CONFIDENCE_MIN = 50;

  /**
   * How far an AP position can be trusted. Declared from lowest to highest: callers rank the
   * types by ordinal.
   */
  public enum PositionType {
    /** Not usable for locating. */
    UNKNOWN,
    /** Usable only for circle intersection. */
    LOW_CONFIDENCE,
    /** Usable by MaxLre when there are too few HIGH_CONFIDENCE APs. */
    MEDIUM_CONFIDENCE,
    /** Has its own uncertainty; MaxLre weights it by that. */
    HIGH_CONFIDENCE;

    /**
     * HIGH_CONFIDENCE is the last constant, so it has the highest ordinal.
     */
    public static PositionType getHighestConfidenceType() {
      return HIGH_CONFIDENCE;
    }
  }

  /**
   * Stored format: lat, lng, accuracy, confidence, horizontal uncertainty and outlier count, all
   * ints.
   */
  public static final Persistent<WifiApPosition> WIFI_AP_SAVER = new Persistent<WifiApPosition>() {

    @Override
    public WifiApPosition load(DataInput in) throws IOException {
      // The argument order matches the write order in save; positionType is never read from the
      // stream and is rederived here.
      WifiApPosition p = new WifiApPosition(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
          in.readInt());
      // The constructor takes no outlier count, so load sets it afterwards; this saver is the only
      // shown code that writes the field.
      p.outlierCount = in.readInt();
      return p;
    }

    @Override
    public void save(WifiApPosition p, DataOutput out) throws IOException {
      out.writeInt(p.latE7);
      out.writeInt(p.lngE7);
      out.writeInt(p.accuracyMm);
      out.writeInt(p.confidence);
      out.writeInt(p.horizontalUncertaintyMm);
      out.writeInt(p.outlierCount);
    }
  };

  /** Uncertainty of the AP's own location in mm; 40000 when the server gave none. */
  public final int horizontalUncertaintyMm;
  public final PositionType positionType;
  private int outlierCount = 0;

  /**
   * The type follows from the inputs: an invalid position is UNKNOWN; an uncertainty below the
   * 40 m default (the server sent one) makes it HIGH_CONFIDENCE; otherwise a confidence of at least
   * 50 makes it MEDIUM_CONFIDENCE, and anything lower LOW_CONFIDENCE.
   */
  public WifiApPosition(int latE7, int lngE7, int accuracyMm, int confidence,
      int horizontalUncertaintyMm) {
    super(latE7, lngE7, accuracyMm, confidence);
    this.horizontalUncertaintyMm = horizontalUncertaintyMm;
    if (!isValid()) {
      positionType = PositionType.UNKNOWN;
    } else if (horizontalUncertaintyMm < DEFAULT_HORIZONTAL_UNCERTAINTY_MM) {
      positionType = PositionType.HIGH_CONFIDENCE;
    } else if (confidence >= MEDIUM_CONFIDENCE_MIN) {
      positionType = PositionType.MEDIUM_CONFIDENCE;
    } else {
      positionType = PositionType.LOW_CONFIDENCE;
    }
  }

  /** How many times this AP was reported as an outlier; sent along when it is refreshed. */
  public int getOutlierCount() {
    return outlierCount;
  }

  public boolean isOutlier() {
    // One report is enough to make the AP an outlier.
    return outlierCount > 0;
  }
}

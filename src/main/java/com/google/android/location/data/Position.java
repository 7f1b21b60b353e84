/*
 * Immutable position record shared across locators, with a stream format through SAVER, text
 * output through append and dump, and a mutable PositionBuilder for positions computed in steps.
 * The level fields default to null and Integer.MIN_VALUE, which the shorter constructors set and
 * append treats as not known.
 */
package com.google.android.location.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A position in E7 degrees with its accuracy in millimeters, a confidence and, for indoor
 * results, the level it is on. A negative accuracy marks a position the server does not know.
 */
public class Position {

  /**
   * Stored format: lat, lng, accuracy and confidence as ints, a flag telling whether a level id
   * follows, the level id, then the level number.
   */
  public static final Persistent<Position> SAVER = new Persistent<Position>() {

    @Override
    public Position load(DataInput in) throws IOException {
      int latE7 = in.readInt();
      int lngE7 = in.readInt();
      int accuracyMm = in.readInt();
      int confidence = in.readInt();
      // The flag decides whether a UTF string follows, mirroring save; reading the fields in any
      // other order would misalign every later value.
      String levelId = in.readBoolean() ? in.readUTF() : null;
      int levelNumberE3 = in.readInt();
      return new Position(latE7, lngE7, accuracyMm, confidence, levelId, levelNumberE3);
    }

    @Override
    public void save(Position p, DataOutput out) throws IOException {
      // Field order here must match load exactly, as nothing in the stream names the fields.
      out.writeInt(p.latE7);
      out.writeInt(p.lngE7);
      out.writeInt(p.accuracyMm);
      out.writeInt(p.confidence);
      // A flag in place of a marker string lets a null level id come back as null.
      out.writeBoolean(p.levelId != null);
      if (p.levelId != null) {
        out.writeUTF(p.levelId);
      }
      // The level number is always written, Integer.MIN_VALUE included, so the record length
      // depends only on the level id.
      out.writeInt(p.levelNumberE3);
    }
  };

  public final int latE7;
  public final int lngE7;
  public final int accuracyMm;
  public final int confidence;
  /** Feature id of the level, or null when not known. */
  public final String levelId;
  /** Level number times 1000, or Integer.MIN_VALUE when not known. */
  public final int levelNumberE3;

  public Position(int latE7, int lngE7, int accuracyMm) {
    // Confidence defaults to 0.
    this(latE7, lngE7, accuracyMm, 0);
  }

  public Position(int latE7, int lngE7, int accuracyMm, int confidence) {
    // No level: a null id and Integer.MIN_VALUE for the number.
    this(latE7, lngE7, accuracyMm, confidence, null, Integer.MIN_VALUE);
  }

  public Position(int latE7, int lngE7, int accuracyMm, int confidence, String levelId,
      int levelNumberE3) {
    this.latE7 = latE7;
    this.lngE7 = lngE7;
    this.accuracyMm = accuracyMm;
    this.confidence = confidence;
    this.levelId = levelId;
    this.levelNumberE3 = levelNumberE3;
  }

  /**
   * False for the "no location" records the server sends, which carry a negative accuracy.
   */
  public boolean isValid() {
    // Zero accuracy counts as valid; only negative values mark the no-location records.
    return accuracyMm >= 0;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    append(sb, this);
    return sb.toString();
  }

  /** Appends p to sb; a null p gives "null". */
  public static void append(StringBuilder sb, Position p) {
    if (p == null) {
      sb.append("null");
    } else {
      sb.append("Position [latE7=").append(p.latE7);
      sb.append(", lngE7=").append(p.lngE7);
      sb.append(", accuracyMm=").append(p.accuracyMm);
      sb.append(", confidence=").append(p.confidence);
      // Unknown level fields are left out of the text rather than printed as null or MIN_VALUE.
      if (p.levelId != null) {
        sb.append(", levelId=").append(p.levelId);
      }
      if (p.levelNumberE3 != Integer.MIN_VALUE) {
        sb.append(", levelNumberE3=").append(p.levelNumberE3);
      }
      sb.append("]");
    }
  }

  /** Prints p to out; a null p gives "null". */
  public static void dump(PrintWriter out, Position p) {
    StringBuilder sb = new StringBuilder();
    append(sb, p);
    // Prints without a trailing newline.
    out.print(sb);
  }

  /**
   * Mutable form of a Position, used while a position is being computed.
   */
  public static class PositionBuilder {
    public int latE7;
    public int lngE7;
    public int accuracyMm;
    public int confidence;
    /**
     * Defaults match the short Position constructors, so a builder with no level set builds a
     * position without one.
     */
    public String levelId = null;
    public int levelNumberE3 = Integer.MIN_VALUE;

    public PositionBuilder() {
    }

    /** Starts from a copy of every field of p. */
    public PositionBuilder(Position p) {
      latE7 = p.latE7;
      lngE7 = p.lngE7;
      accuracyMm = p.accuracyMm;
      confidence = p.confidence;
      levelId = p.levelId;
      levelNumberE3 = p.levelNumberE3;
    }

    public PositionBuilder latLng(int latE7, int lngE7) {
      this.latE7 = latE7;
      this.lngE7 = lngE7;
      // Returning this lets calls chain, as in new PositionBuilder(p).latLng(a, b).build().
      return this;
    }

    public Position build() {
      // Each build makes a new Position from the current fields, so later changes to the builder
      // do not reach it.
      return new Position(latE7, lngE7, accuracyMm, confidence, levelId, levelNumberE3);
    }
  }
}

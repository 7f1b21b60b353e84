package com.google.android.location.collectionlib;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Classification of possible sensors and signal sources that can be scanned.
 */
public class ScannerType {
  /**
   * Each value is a distinct bit so types combine into one mask. UNKNOWN is not in ALL, so parse
   * never returns it. Instances compare by identity, which the private constructor keeps unique.
   */
  public static final ScannerType WIFI = new ScannerType(1);
  public static final ScannerType CELL = new ScannerType(2);
  public static final ScannerType ORIENTATION = new ScannerType(4);
  public static final ScannerType ACCELEROMETER = new ScannerType(8);
  public static final ScannerType GYROSCOPE = new ScannerType(16);
  public static final ScannerType MAGNETIC_FIELD = new ScannerType(32);
  public static final ScannerType BAROMETER = new ScannerType(256);
  public static final ScannerType UNKNOWN = new ScannerType(Integer.MIN_VALUE);

  /**
   * The set of all known {@link ScannerType}s.
   */
  public static final Set<ScannerType> ALL =
      Collections.unmodifiableSet(ScannerType.of(WIFI, CELL, ORIENTATION, ACCELEROMETER, GYROSCOPE,
          MAGNETIC_FIELD, BAROMETER));

  /**
   * The set of {@link ScannerType}s that are sensors.
   */
  public static final Set<ScannerType> ALL_SENSORS =
      Collections.unmodifiableSet(ScannerType.of(ORIENTATION, ACCELEROMETER, GYROSCOPE,
          MAGNETIC_FIELD, BAROMETER));

  /**
   * Bit flag value.
   */
  private final int mValue;

  private ScannerType(int value) {
    this.mValue = value;
  }

  /**
   * Returns set of types.
   */
  public static Set<ScannerType> of(ScannerType... scannerTypes) {
    Set<ScannerType> ret = new HashSet<ScannerType>(scannerTypes.length);
    for (ScannerType type : scannerTypes) {
      ret.add(type);
    }
    return ret;
  }

  /**
   * Converts the integer value into a ScannerType.
   */
  public static ScannerType parse(int val) {
    // Only a mask with exactly one known bit maps to a type: parse(1) is WIFI, parse(3) sets WIFI
    // and CELL and gives null, parse(64) matches nothing and gives null.
    ScannerType ret = null;
    int matchCount = 0;
    for (ScannerType type : ALL) {
      if ((type.mValue & val) != 0) {
        ret = type;
        matchCount++;
      }
    }
    if (matchCount != 1) {
      ret = null;
    }
    return ret;
  }

  @Override
  public String toString() {
    return String.valueOf(mValue);
  }
}

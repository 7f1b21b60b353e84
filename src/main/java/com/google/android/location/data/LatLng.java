/*
 * Immutable point held as degrees times 10^7 in ints.
 */
package com.google.android.location.data;

/**
 * A point in E7 degrees.
 */
public class LatLng {
  public final int latE7;
  public final int lngE7;

  public LatLng(int latE7, int lngE7) {
    this.latE7 = latE7;
    this.lngE7 = lngE7;
  }
}

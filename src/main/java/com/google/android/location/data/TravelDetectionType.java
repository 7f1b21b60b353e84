/*
 * Lists the travel modes a detection can yield.
 */
package com.google.android.location.data;

/**
 * How the device is travelling. The lower-case name is reported as the "travelState" extra;
 * UNKNOWN is not reported.
 */
public enum TravelDetectionType {
  UNKNOWN,
  STILL,
  ON_FOOT,
  IN_VEHICLE,
}

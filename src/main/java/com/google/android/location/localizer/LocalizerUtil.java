package com.google.android.location.localizer;

import com.google.android.location.data.LatLng;
import com.google.android.location.data.Position;

/**
 * A utility class with methods useful for Localization.
 */
public class LocalizerUtil {

  /**
   * Converts degrees to radians.
   * 
   * @param deg A number in degrees.
   * @return The value of deg converted to radians.
   */
  public static double degreesToRadians(double deg) {
    return Math.PI * deg / 180.0;
  }

  /**
   * Converts E7 degrees into normal degrees.
   * 
   * @param e7degrees A quantity of degrees in E7 notation.
   * @return The degrees value in normal notation.
   */
  public static double e7ToDegrees(int e7degrees) {
    // For example, 374220000 gives about 37.422.
    return 1e-7 * e7degrees;
  }

  /**
   * Converts degrees into E7 degrees.
   *
   * @param degrees A quantity of degrees in normal notation.
   * @return The value in E7 notation.
   */
  public static int degreesToE7(double degrees) {
    // The cast truncates toward zero: 1.23456789 degrees gives 12345678.
    return (int) (1e7 * degrees);
  }

  /**
   * Computes the distance in meters between two latitude/longitude couples
   * using the haversine formula, rounded to whole meters.
   *
   * @param lat1Degrees latitude of the first point, in degrees
   * @param lng1Degrees longitude of the first point, in degrees
   * @param lat2Degrees latitude of the second point, in degrees
   * @param lng2Degrees longitude of the second point, in degrees
   * @return The distance in meters
   */
  public static double accurateDistanceMeters(double lat1Degrees,
      double lng1Degrees, double lat2Degrees, double lng2Degrees) {
    final double lat1Rad = degreesToRadians(lat1Degrees);
    final double lat2Rad = degreesToRadians(lat2Degrees);
    final double lng1Rad = degreesToRadians(lng1Degrees);
    final double lng2Rad = degreesToRadians(lng2Degrees);
    return accurateDistanceMetersFromRadians(lat1Rad, lng1Rad, lat2Rad, lng2Rad);
  }

  /**
   * Computes the distance in meters between two latitude/longitude couples.
   * The accurate distance is does not use the small-angle approximation to cos.
   * <p>
   * See {@link #accurateDistanceMeters(double, double, double, double)} for
   * details.
   *
   * @param lat1Rad latitude of the first point, in radians
   * @param lng1Rad longitude of the first point, in radians
   * @param lat2Rad latitude of second point, in radians
   * @param lng2Rad longitude of second point, in radians
   * @return The distance in meters
   */
  public static double accurateDistanceMetersFromRadians(double lat1Rad,
      double lng1Rad, double lat2Rad, double lng2Rad) {
    // Haversine formula:
    // a = sin^2(delta-lat/2) + sin^2(delta-lng/2) * cos(lat1) * cos(lat2)
    // c = 2 * atan2(sqrt(a), sqrt(1-a))
    // d = R * c

    double deltaLatHalf = Math.sin(0.5 * (lat2Rad - lat1Rad));
    double deltaLngHalf = Math.sin(0.5 * (lng2Rad - lng1Rad));

    double a = deltaLatHalf * deltaLatHalf
        + deltaLngHalf * deltaLngHalf * Math.cos(lat1Rad) * Math.cos(lat2Rad);
    // Rounding can push a just above 1.0, and sqrt(1.0 - a) would then be NaN.
    if (a > 1.0) {
      a = 1.0;  // Make sure the a is legit (can happen for antipodal points)
    }

    final double centralAngle = 2.0 * Math.atan2(Math.sqrt(a),
        Math.sqrt(1.0 - a));
    final double earthRadiusEquator = 6367000.0;
    // Rounded to whole meters although the type is double. With the 6367000 m radius, one degree
    // of arc gives 111125.
    return (int) Math.round(earthRadiusEquator * centralAngle);
  }

  /**
   * Computes distance using the haversine formula.
   *
   * @param pos1 Position of the first point
   * @param pos2 Position of the second point
   * @return The distance in meters
   */
  public static int computeDistance(Position pos1, Position pos2) {
    // The cast drops nothing, because the distance is already a whole number of meters.
    return (int) accurateDistanceMeters(e7ToDegrees(pos1.latE7), e7ToDegrees(pos1.lngE7),
        e7ToDegrees(pos2.latE7),
        e7ToDegrees(pos2.lngE7));
  }

  /**
   * Computes distance using the haversine formula.
   *
   * @param pos1 partial position of the first point (lat/lng)
   * @param pos2 Position of the second point
   * @return The distance in meters
   */
  public static int computeDistance(Position.PositionBuilder pos1, Position pos2) {
    return (int) accurateDistanceMeters(e7ToDegrees(pos1.latE7), e7ToDegrees(pos1.lngE7),
        e7ToDegrees(pos2.latE7), e7ToDegrees(pos2.lngE7));
  }


  /**
   * @param pos A Position with latitude in E7 degrees
   */
  public static double getLatRadians(Position pos) {
    return degreesToRadians(e7ToDegrees(pos.latE7));
  }

  /**
   * @param pos A LatLng with latitude in E7 degrees
   */
  public static double getLatRadians(LatLng pos) {
    return degreesToRadians(e7ToDegrees(pos.latE7));
  }

  /**
   * @param pos A Position with longitude in E7 degrees
   */
  public static double getLngRadians(Position pos) {
    return degreesToRadians(e7ToDegrees(pos.lngE7));
  }

  /**
   * @param pos A LatLng with longitude in E7 degrees
   */
  public static double getLngRadians(LatLng pos) {
    return degreesToRadians(e7ToDegrees(pos.lngE7));
  }

  /**
   * Computes the distance in meters between two latitude/longitude couples.
   * <p>
   * See {@link #accurateDistanceMeters(double, double, double, double)} for
   * details.
   *
   * This function makes use of some small-angle approximations. This speeds
   * things up, but the accuracy suffers for points far apart. If the
   * difference in latitudes or longitudes is more than one degree, then
   * accurateDistanceMeters is used instead.
   *
   * @param lat1Degrees latitude of the first point, in degrees
   * @param lng1Degrees longitude of the first point, in degrees
   * @param lat2Degrees latitude of the second point, in degrees
   * @param lng2Degrees longitude of the second point, in degrees
   * @return The distance in meters
   */
  public static double fastDistanceMeters(double lat1Degrees,
      double lng1Degrees, double lat2Degrees, double lng2Degrees) {
    double lng1Rad = degreesToRadians(lng1Degrees);
    double lng2Rad = degreesToRadians(lng2Degrees);
    double lat1Rad = degreesToRadians(lat1Degrees);
    double lat2Rad = degreesToRadians(lat2Degrees);
    double retvalMeters;

    // An epsilon of one degree, in radians
    if (Math.abs(lat1Rad - lat2Rad) > 0.017453292519943295
        || Math.abs(lng1Rad - lng2Rad) > 0.017453292519943295) {
      // Above one degree in either axis the haversine path is used. The test is strict, so a
      // difference of exactly one degree still takes the fast path.
      retvalMeters =
          LocalizerUtil.accurateDistanceMetersFromRadians(lat1Rad, lng1Rad,
              lat2Rad, lng2Rad);
    } else {
      // Equirectangular approximation
      double phiMean;
      double x;
      double y;
      phiMean = 0.5 * (lat1Rad + lat2Rad);
      x = (lng1Rad - lng2Rad) * Math.cos(phiMean);
      y = lat1Rad - lat2Rad;
      double radiusMeters = 6367000.0;
      // Unlike the haversine path, this result is not rounded to whole meters.
      retvalMeters = radiusMeters * Math.sqrt(x * x + y * y);
    }

    return retvalMeters;
  }

  /**
   * See {@link #fastDistanceMeters(double, double, double, double)}.
   */
  public static double fastDistanceMeters(Position pos1, Position pos2) {
    return fastDistanceMeters(e7ToDegrees(pos1.latE7),
        e7ToDegrees(pos1.lngE7),
        e7ToDegrees(pos2.latE7),
        e7ToDegrees(pos2.lngE7));
  }

  /**
   * See {@link #fastDistanceMeters(double, double, double, double)}.
   */
  public static double fastDistanceMeters(Position.PositionBuilder pos1, Position pos2) {
    return fastDistanceMeters(e7ToDegrees(pos1.latE7),
        e7ToDegrees(pos1.lngE7),
        e7ToDegrees(pos2.latE7),
        e7ToDegrees(pos2.lngE7));
  }

  /**
   * Computes a relative distance in the X (longitude) direction, in meters.
   * <p>
   * The projection used is an equirectangular projection with a standard
   * parallel at the mean latitude of the two points.
   *
   * @param pos A LatLng in E7 degrees
   * @param ref A reference pos in E7 degrees
   * @return The relative distance in the X (longitude) direction, in meters.
   */
  public static double relativeLngMeters(LatLng pos, Position ref) {
    final double phi = 0.5 * (getLatRadians(pos) + getLatRadians(ref));
    // Positive when pos is east of ref. At a mean latitude of 60 degrees, 0.01 degree of longitude
    // gives about 556 m.
    final double relLng = (getLngRadians(pos) - getLngRadians(ref)) * Math.cos(phi);
    final double equatorialRadius = 6367000.0;
    return equatorialRadius * relLng;
  }

  /**
   * See {@link #relativeLngMeters(LatLng, Position)}
   */
  public static double relativeLngMeters(Position pos, Position ref) {
    final double phi = 0.5 * (getLatRadians(pos) + getLatRadians(ref));
    final double relLng = (getLngRadians(pos) - getLngRadians(ref)) * Math.cos(phi);
    final double equatorialRadius = 6367000.0;
    return equatorialRadius * relLng;
  }


  /**
   * Clamps a latitude to the max or min for the world, -pi/2 ... pi/2
   *
   * @param lat A latitude, in radians
   * @return A latitude, clamped to -pi/2 ... pi/2, in radians
   */
  public static double normalizeLatRadians(double lat) {
    final double min = -Math.PI / 2.0;
    final double max = Math.PI / 2.0;
    // Values beyond the poles are clamped, not reflected: 2.0 gives pi/2.
    return Math.max(min, Math.min(max, lat));
  }

  /**
   * Forces a longitude value in radians to something reasonable, like -pi...pi
   *
   * @param lng A longitude, in radians
   * @return A longitude, clamped to -pi...pi, in radians
   */
  public static double normalizeLngRadians(double lng) {
    // The result lies in -pi..pi: 3*pi/2 gives -pi/2, and 2*pi gives 0.
    return Math.IEEEremainder(lng, 2.0 * Math.PI);
  }

  /**
   * Computes a relative distance in the Y (latitude) direction, in meters,
   * from the latitude difference along the meridian.
   *
   * @param pos A LatLng in E7 degrees
   * @param ref A reference pos in E7 degrees
   * @return The relative distance in the Y (latitude) direction, in meters.
   */
  public static double relativeLatMeters(LatLng pos, Position ref) {
    // Positive when pos is north of ref; 0.01 degree of latitude gives about 1111 m.
    final double relLat = getLatRadians(pos) - getLatRadians(ref);
    final double equatorialRadius = 6367000.0;
    return equatorialRadius * relLat;
  }

  /**
   * See {@link #relativeLatMeters(LatLng, Position)}
   */
  public static double relativeLatMeters(Position pos, Position ref) {
    final double relLat = getLatRadians(pos) - getLatRadians(ref);
    final double equatorialRadius = 6367000.0;
    return equatorialRadius * relLat;
  }

  /**
   * Finds the Absolute Position At which a certain relative position centered
   * on the input origin exists.
   *
   * @param relLatMeters The number of meters north of the origin
   * @param relLngMeters The number of meters east of the origin
   * @param origin The lat/lng position of the center from which the relative
   * position is computed.
   * @return The absolute position of the point
   */
  public static LatLng relativeLatLngToAbsolutePosition(int relLatMeters,
      int relLngMeters, Position origin) {
    LatLng retval;
    double originLatDegrees = LocalizerUtil.e7ToDegrees(origin.latE7);
    double originLngDegrees = LocalizerUtil.e7ToDegrees(origin.lngE7);
    double metersToDeltaLatDegrees;
    double deltaLatDegrees;
    double metersToDeltaLngDegrees;
    double deltaLngDegrees;
    double deltaLatTestDegrees = 0.01;
    double deltaLngTestDegrees = 0.01;

    // The scale is measured as the haversine length of a 0.01 degree step from the origin. At the
    // equator that step is 1111 m, so one meter maps to about 9.0e-6 degrees.
    metersToDeltaLatDegrees = deltaLatTestDegrees
        / LocalizerUtil.accurateDistanceMeters(originLatDegrees,
            originLngDegrees, deltaLatTestDegrees + originLatDegrees,
            originLngDegrees);
    deltaLatDegrees = metersToDeltaLatDegrees * (relLatMeters);

    // The longitude step shrinks with cos(latitude), to about 556 m at 60 degrees, so each meter
    // covers more degrees away from the equator.
    metersToDeltaLngDegrees = deltaLngTestDegrees
        / LocalizerUtil.accurateDistanceMeters(originLatDegrees,
            originLngDegrees, originLatDegrees,
            originLngDegrees + deltaLngTestDegrees);
    deltaLngDegrees = metersToDeltaLngDegrees * (relLngMeters);

    // Both sums are truncated toward zero by degreesToE7.
    retval = new LatLng(LocalizerUtil.degreesToE7(originLatDegrees
        + deltaLatDegrees), LocalizerUtil.degreesToE7(deltaLngDegrees
        + originLngDegrees));

    return retval;
  }

  /**
   * Converts millimeters to meters, truncating toward zero.
   *
   * @param mm The number of mm to convert
   * @return The integer number of meters.
   */
  public static int mmToMeters(int mm) {
    // Integer division truncates toward zero: 1999 gives 1 and -1999 gives -1.
    return (mm / 1000);
  }

  /**
   * Converts meters to millimeters, and ensures the result does not
   * over-flow.
   *
   * @param meters The number of meters to convert
   * @return The number of millimeters, capped at Integer.MAX_VALUE.
   */
  public static int metersToMm(int meters) {
    int retval;
    // 2147483 * 1000 = 2147483000 still fits in an int, but 2147484 * 1000 would exceed
    // Integer.MAX_VALUE (2147483647).
    if (meters > 2147483) {
      retval = Integer.MAX_VALUE;
    } else {
      retval = (meters * 1000);
    }
    return retval;
  }

  /**
   * Converts from Degrees E7 to Radians.
   *
   * @param degreesE7 Degrees in E7 form
   * @return The resulting radians version of the degree measure
   */
  public static double e7ToRad(int degreesE7) {
    return (degreesE7 / 1.0e7 * Math.PI / 180.0);
  }
  
  /**
   * Converts from Radians to Degrees E7
   *
   * @param rad Radians to be converted to degrees in E7 form
   * @return The resulting degree version of the radian measure
   */
  public static int radToDegreesE7(double rad) {
    // The cast truncates toward zero, as degreesToE7 does.
    return (int) (rad * 180.0 / Math.PI * 1.0e7);
  }

  /**
   * Quick check to see if the numbers in this position are sane.
   * <p>
   * Checks:
   * <ul>
   *   <li>Latitude and longitude are not both zero</li>
   *   <li>Latitude is within plus or minus 90 degrees</li>
   *   <li>Longitude is within plus or minus 180 degrees</li>
   *   <li>Accuracy is less than or equal to 10000m.</li>
   * </ul>
   *
   * @param position The position to check
   * @return true if the position appears to identify a valid location, false
   *     otherwise.
   */
  public static boolean hasSaneValues(Position position) {
    // 10000 * 1000 mm is 10 km, and exactly 10 km passes.
    if (position.accuracyMm > (10000 * 1000)) {
      return false;
    } else if (position.latE7 == 0 && position.lngE7 == 0) {
      // Only the exact point (0, 0) is rejected; latE7 0 with lngE7 1 passes.
      return false;
    } else if (
        position.latE7 > 90 * 1E7
        || position.latE7 < -90 * 1E7
        || position.lngE7 > 180 * 1E7
        || position.lngE7 < -180 * 1E7) {
      // The bounds are inclusive, so exactly +-90 and +-180 degrees pass. The E7 ints are compared
      // as doubles.
      return false;
    }
    return true;
  }

  /**
   * Private constructor to prevent instantiation.
   */
  private LocalizerUtil() {
  }
}

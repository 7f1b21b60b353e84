/*
 * Maps FeatureExtractor features to a travel type and confidence with ordered threshold rules; the
 * first rule that matches wins, so each later rule only sees inputs the earlier ones let through.
 */
package com.google.android.location.activity;

import com.google.android.location.data.TravelDetectionType;

/**
 * Rules over the features of about two minutes of scans (55 s or more apart):
 * <ul>
 *   <li>over 7 m/s (25 km/h), or almost no AP kept from scan to scan: in a vehicle;</li>
 *   <li>most APs kept with steady RSSI and no speed to speak of: still;</li>
 *   <li>under half of the APs kept at walking speed: on foot;</li>
 *   <li>anything else: unknown.</li>
 * </ul>
 */
class TravelClassifier {

  TravelDetectionManager.TravelDetectionResult classify(FeatureExtractor.Features features) {
    // A speed of -1 (position not known) never passes this test and always passes the speed limits
    // of the later rules.
    if (features.speedMps > 7.0) {
      return new TravelDetectionManager.TravelDetectionResult(TravelDetectionType.IN_VEHICLE, 0.8);
    }
    // Checked before stillness, so an overlap of 0.05 means a vehicle whatever the RSSI.
    if (features.apOverlap < 0.1) {
      return new TravelDetectionManager.TravelDetectionResult(TravelDetectionType.IN_VEHICLE, 0.6);
    }
    // A NaN RSSI change fails the comparison, so stillness needs shared APs.
    if (features.apOverlap >= 0.6 && features.rssiChangeDb < 6.0 && features.speedMps < 1.0) {
      // The still confidence is the overlap itself: 0.8 overlap gives 0.8.
      return new TravelDetectionManager.TravelDetectionResult(
          TravelDetectionType.STILL, features.apOverlap);
    }
    // An overlap from 0.5 up to 0.6 falls through to unknown, as does 0.6 or more with an RSSI
    // change of 6 dB or more or a speed of 1 m/s or more.
    if (features.apOverlap < 0.5 && features.speedMps < 3.0) {
      return new TravelDetectionManager.TravelDetectionResult(TravelDetectionType.ON_FOOT, 0.6);
    }
    return TravelDetectionManager.UNKNOWN_RESULT;
  }
}

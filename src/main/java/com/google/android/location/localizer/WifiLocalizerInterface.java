/*
 * Defines how a position is estimated from Wi-Fi scans: an implementation takes access-point
 * positions and signal strengths, both keyed by Long access-point ids, and returns a
 * WifiLocationResult holding the position, an integer confidence and the ids treated as outliers.
 */
package com.google.android.location.localizer;

import com.google.android.location.data.Position;
import com.google.android.location.data.WifiApPosition;

import java.util.Map;
import java.util.Set;

interface WifiLocalizerInterface {
    public static class WifiLocationResult {
        private final Position position;
        private final int confidence;
        /**
         * The constructor keeps the caller's set itself rather than a copy, so later changes to it
         * show through getOutliers.
         */
        private final Set<Long> outliers;
        
        public WifiLocationResult(Position position, final int confidence, Set<Long> outliers) {
            this.position = position;
            this.confidence = confidence;
            this.outliers = outliers;
        }

        public Position getPosition() {
            return position;
        }

        public int getConfidence() {
            return confidence;
        }

        public Set<Long> getOutliers() {
            return outliers;
        }

        @Override
        public String toString() {
            return "WifiLocationResult [position=" + position + ", confidence=" + confidence
                    + ", outliers=" + outliers + "]";
        }
    }

    WifiLocationResult getEstimatedPosition(Map<Long, WifiApPosition> wifiVector,
            Map<Long, Integer> signalStrengths);
}

/*
 * Classifies how the device is travelling from Wi-Fi scans and network locations. When the
 * combined signals give no answer, it falls back to a cell-only detector or to a recent earlier
 * answer. detectTravelType is the only public entry point. It runs the combined-signal path, which
 * keeps a short, time-spaced history of scans and passes three of them through FeatureExtractor
 * and TravelClassifier. It then runs the cell detector, and finally picks, caches and smooths one
 * result. All state lives in instance fields that every call updates, so each call depends on the
 * calls before it.
 */
package com.google.android.location.activity;

import com.google.android.location.cache.TemporalCache;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.TravelDetectionType;
import com.google.android.location.data.WifiApPosition;
import com.google.android.location.data.WifiScan;
import com.google.android.location.os.Clock;
import com.google.android.location.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class TravelDetectionManager {
    /**
     * Shared sentinel for no answer. Every check uses == against this instance, so a new
     * TravelDetectionResult with type UNKNOWN would not be treated as unknown.
     */
    static final TravelDetectionResult UNKNOWN_RESULT = new TravelDetectionResult(TravelDetectionType.UNKNOWN, -1.0D);
    private final CellTravelDetector cellDetector;
    private final TravelClassifier classifier;
    /**
     * True when the cached result came from the combined-signal path; this lets a recent combined
     * result outrank a fresh cell-only one.
     */
    private boolean isLastTravelResultFromAllSignalsProvider = false;
    /**
     * Type of the last known result returned; null until the first one, so the first known type
     * never counts as a transition.
     */
    private TravelDetectionType lastKnownTravelType = null;
    private TravelDetectionResult lastTravelDetectionResult;
    /**
     * Set only when a result is stored, not when one is reused, so a cached result ages out 6
     * minutes after it was computed, however often it is reused.
     */
    private long lastTravelDetectionTime;
    /**
     * Starts at 0, so any type change more than 50 s after boot counts as a transition.
     */
    private long lastTransitionTime;
    private final Clock clock;
    private final FeatureExtractor featureExtractor;
    /**
     * At most three signals, oldest first, each delivered at least 55 s after the one before.
     */
    private final List<ClassificationSignals> signalHistory;

    public TravelDetectionManager(TemporalCache<Long, WifiApPosition> wifiCache, Clock clock) {
        this.classifier = new TravelClassifier();
        this.cellDetector = new CellTravelDetector();
        this.signalHistory = new ArrayList<ClassificationSignals>();
        this.lastTravelDetectionResult = UNKNOWN_RESULT;
        this.lastTravelDetectionTime = 0L;
        this.lastTransitionTime = 0L;
        this.clock = clock;
        this.featureExtractor = new FeatureExtractor(wifiCache);
    }

    public TravelDetectionResult detectTravelType(NetworkLocation nlpLocation, WifiScan wifiScan) {
        TravelDetectionResult allSignalsTravelResult = detectTravelTypeUsingAllSignals(nlpLocation, wifiScan);
        TravelDetectionResult cellOnlyTravelResult = this.cellDetector.detectTravelType(nlpLocation == null ? null
                : nlpLocation.cellResult);
        TravelDetectionResult result = allSignalsTravelResult;
        // The cell-only answer is used only when the combined path gave none.
        if (allSignalsTravelResult == UNKNOWN_RESULT && cellOnlyTravelResult != UNKNOWN_RESULT) {
            result = cellOnlyTravelResult;
        }
        long now = this.clock.millisSinceBoot();
        if (result == UNKNOWN_RESULT && isLastResultUsable()) {
            Logger.d("TravelC", "Using previous result since current is unknown");
            result = this.lastTravelDetectionResult;
        } else if (allSignalsTravelResult == UNKNOWN_RESULT && this.isLastTravelResultFromAllSignalsProvider && isLastResultUsable()) {
            Logger.d("TravelC", "Using previous result since it's from a better provider.");
            result = this.lastTravelDetectionResult;
        } else {
            // Stores whatever was chosen, even UNKNOWN_RESULT, and stamps the time. When both
            // paths are unknown the flag becomes true, but the stored unknown is never reused.
            this.isLastTravelResultFromAllSignalsProvider = result == allSignalsTravelResult;
            this.lastTravelDetectionResult = result;
            this.lastTravelDetectionTime = now;
        }
        Logger.d("TravelC", "Travel detection result: " + result);
        // Example: a transition at 100 s followed by a different type at 130 s gives a 30 s gap,
        // which is not over 50 s, so UNKNOWN_RESULT is returned. The new result has still been
        // cached above, and lastKnownTravelType keeps the old type.
        if (!(this.lastKnownTravelType == null || result == UNKNOWN_RESULT)) {
            if (this.lastKnownTravelType != result.getType()) {
                // Suppress type changes that follow a previous transition too closely.
                if (now - this.lastTransitionTime > 50000L) {
                    Logger.d("TravelC", "State transition detected");
                    this.lastTransitionTime = now;
                } else {
                    Logger.d("TravelC", "Ignoring travel detection for now as a state transition just happened.");
                    result = UNKNOWN_RESULT;
                }
            }
        }
        // Only a returned known type updates lastKnownTravelType, so a suppressed change is
        // compared again on the next call.
        if (result != UNKNOWN_RESULT) {
            this.lastKnownTravelType = result.getType();
        }
        return result;
    }

    private boolean isLastResultUsable() {
        // Usable means stored no more than 360000 ms (6 min) ago and not unknown.
        return !(lastDetectedTravelDetectionTypeIsStale() || this.lastTravelDetectionResult == UNKNOWN_RESULT);
    }

    private TravelDetectionResult detectTravelTypeUsingAllSignals(NetworkLocation nlpLocation, WifiScan wifiScan) {
        TravelDetectionResult travelDetectionResult;
        if (wifiScan == null) {
            Logger.d("TravelC", "Null WiFi scan. Not enough signals to determine travel type");
            travelDetectionResult = UNKNOWN_RESULT;
        } else if (wifiScan.numDevices() <= 0) {
            Logger.d("TravelC", "Empty WiFi scan. Not enough signals to determine travel type");
            travelDetectionResult = UNKNOWN_RESULT;
        } else {
            ClassificationSignals latestSignals = new ClassificationSignals(wifiScan, nlpLocation);
            // History is updated before signals are chosen, so a scan that is at least 55 s newer
            // is stored and also used now.
            maybeUpdateHistory(latestSignals);
            List<ClassificationSignals> signalsToUse = getSignalsToUse(latestSignals);
            // Starting from the first scan, two more scans each at least 55 s apart are needed, so
            // no classification happens in the first 110 s of scans.
            if (signalsToUse.size() < 3) {
                Logger.d("TravelC", "Not enough signals in history to determine travel type");
                travelDetectionResult = UNKNOWN_RESULT;
                return travelDetectionResult;
            } else {
                travelDetectionResult = this.classifier.classify(this.featureExtractor.computeFeatures(signalsToUse));
            }
        }
        Logger.d("TravelC", "Travel detection result AllSignals: " + travelDetectionResult);
        return travelDetectionResult;
    }

    private boolean lastDetectedTravelDetectionTypeIsStale() {
        return this.clock.millisSinceBoot() - this.lastTravelDetectionTime > 360000;
    }

    /**
     * Returns the history with its newest entry replaced by latestSignals, so the list has the
     * history's size and ends with the current scan. If latestSignals was just appended, it
     * replaces itself. Example: history [A,B,C] and a scan D only 20 s after C gives [A,B,D].
     */
    private List<ClassificationSignals> getSignalsToUse(ClassificationSignals latestSignals) {
        List<ClassificationSignals> signalsToUse = new ArrayList<ClassificationSignals>();
        for (int i = 0; i < this.signalHistory.size() - 1; i++) {
            signalsToUse.add(this.signalHistory.get(i));
        }
        signalsToUse.add(latestSignals);
        return signalsToUse;
    }

    private void maybeUpdateHistory(ClassificationSignals latestSignals) {
        // Appends on the first call or when the scan is at least 55 s newer than the newest entry,
        // then drops the oldest entry to keep three.
        if (this.signalHistory.size() == 0 || signalIsSignificantlyNewer(latestSignals, this.signalHistory)) {
            this.signalHistory.add(latestSignals);
            if (this.signalHistory.size() > 3) {
                this.signalHistory.remove(0);
            }
        }
    }

    private boolean signalIsSignificantlyNewer(ClassificationSignals latestSignals, List<ClassificationSignals> signalHistory) {
        // A scan delivered before the newest entry gives a negative gap and is not added.
        return latestSignals.getWifiScan().deliveryTime - signalHistory.get(signalHistory.size() - 1).getWifiScan().deliveryTime >= 55000;
    }

    /**
     * Immutable pair of type and confidence; the confidence is only read by toString.
     */
    public static class TravelDetectionResult {
        private final double confidence;
        private final TravelDetectionType type;

        TravelDetectionResult(TravelDetectionType type, double confidence) {
            this.type = type;
            this.confidence = confidence;
        }

        public TravelDetectionType getType() {
            return this.type;
        }

        public String toString() {
            return "TravelDetectionResult [type=" + this.type + ", confidence=" + this.confidence + "]";
        }
    }

    /**
     * One Wi-Fi scan with its network location, which may be null.
     */
    static class ClassificationSignals {
        private final NetworkLocation networkLocation;
        private final WifiScan wifiScan;

        public ClassificationSignals(WifiScan wifiScan, NetworkLocation networkLocation) {
            this.wifiScan = wifiScan;
            this.networkLocation = networkLocation;
        }

        public WifiScan getWifiScan() {
            return this.wifiScan;
        }

        public NetworkLocation getNetworkLocation() {
            return this.networkLocation;
        }

        public String toString() {
            String wipedNlpLoc;
            if (this.networkLocation == null) {
                wipedNlpLoc = null;
            } else {
                // Newlines become underscores so the location prints on one log line.
                wipedNlpLoc = this.networkLocation.toString().replaceAll("\n", "_");
            }
            return "ClassificationSignals [wifiScan=" + this.wifiScan + ", networkLocation=" + wipedNlpLoc + "]";
        }
    }
}

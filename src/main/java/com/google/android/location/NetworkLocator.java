package com.google.android.location;

import com.google.android.location.activity.TravelDetectionManager;
import com.google.android.location.cache.PersistentState;
import com.google.android.location.cache.SeenDevicesCache;
import com.google.android.location.data.CellScreenTracker;
import com.google.android.location.data.CellState;
import com.google.android.location.data.CellStatus;
import com.google.android.location.data.GlsLocatorResult;
import com.google.android.location.data.LocatorResult;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.WifiScan;
import com.google.android.location.localizer.LocatorManager;
import com.google.android.location.localizer.ModelStateManager;
import com.google.android.location.os.LocationInterface;
import com.google.android.location.os.Os;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;

/**
 * The top-level networks location driver.
 */
public class NetworkLocator {
    /** The most recent cell data. */
    CellStatus cellStatus = new CellStatus();
    
    /** The wifi scan we last reported to gls. */
    WifiScan glsQueryWifiScan;

    /** The most recent wifi data. */
    WifiScan wifiScan;
    
    /** The outstanding gls request, if any. */
    ProtoBuf glsQuery;
    
    final LocatorManager locator;
    final Stats stats;
    final Os os;
    final PersistentState state;
    final ModelStateManager modelStateManager;
    final TravelDetectionManager travelDetectionManager;
    
    // machinery for controlling the timing of locator requests
    long period = Integer.MAX_VALUE * 1000L;
    /**
     * Zero makes the first updateState call a wakeup.
     */
    long nextTriggerTime = 0;
    
    /**
     * All-null parts make the first fresh cell or wifi reading count as spatially fresh.
     */
    NetworkLocation lastNetworkLocation = new NetworkLocation(null, null, null, null);
    boolean locatorTicket = false;
    
    long glsQueryTime = -1;
    boolean glsQueryTicket = false;
    
    // variables controlling wake lock acquisition and release
    long lastWakeLockAcquireTime = -1;
    long lastWakeLockReleaseTime = -1;

    /**
     * @return true if we own a wake lock
     */
    boolean isWakeLocked() {
        // Holding a lock means the latest acquire is later than the latest release. Acquiring
        // resets the release time to -1 and releasing forces acquire below release, so this
        // comparison is the only record of ownership.
        return lastWakeLockAcquireTime > lastWakeLockReleaseTime;
    }
    
    /** 
     * Acquire a wake lock.
     */
    private long acquireWakeLock() {
        os.wakeLockAcquire(0);
        long now = os.millisSinceBoot();
        lastWakeLockReleaseTime = -1;
        lastWakeLockAcquireTime = now;
        return now;
    }
    
    /**
     * Release a wake lock.
     */
    private void releaseWakeLock(long now) {
        lastWakeLockReleaseTime = now;
        // Pulls the acquire time below the release time, so isWakeLocked() reports false even when
        // the lock was acquired and released in the same millisecond.
        lastWakeLockAcquireTime = Math.min(lastWakeLockAcquireTime, now - 1);
        os.wakeLockRelease(0);
    }
    
    // variables controlling scan request/delivery
    
    /** Cell data passed to the locator when there is no fresh cell scan. */
    private static final CellStatus EMPTY_CELL_STATUS = new CellStatus();
    
    /** Last time we requested a cell scan. -1 means never. */
    long lastCellScanRequestTime = -1;
    
    /** True if we're listening for cell scans (ie cell radio is on). */
    boolean cellEnabled = false;

    /** True if we're listening for wifi scans (ie wifi is enabled) */
    boolean wifiEnabled = false;
    
    /** Last time we requested a wifi scan. -1 means never. */
    long lastWifiScanRequestTime = -1;
    
    // misc
    long lastStateCheckpointTime = 0;
    long lastCachePurge = 0;

    public NetworkLocator(Os os, PersistentState state, SeenDevicesCache seenDevicesCache,
            ModelStateManager modelStateManager, Stats stats, CellScreenTracker tracker) {
        this.os = os;
        this.state = state;
        this.locator = new LocatorManager(
            state.cellCache, state.wifiCache, os);
        this.stats = stats;
        this.modelStateManager = modelStateManager;
        this.travelDetectionManager = new TravelDetectionManager(state.wifiCache, os);
    }
    
    /**
     * Create a {@link com.google.android.location.protocol.LocserverMessageTypes#GLOC_REQUEST}
     * for the given data
     * 
     * @param cs the cell data
     * @param wifiData the wifi data
     * @return the proto buffer
     */
    private ProtoBuf createGlsQueryRequest(CellStatus cs, WifiScan wifiData) {
        ProtoBuf request = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST_ELEMENT);
        long bootTime = os.bootTime();
        if (cs != null) {
            cs.addToRequestElement(request, bootTime);
        }
        if (wifiData != null) {
            ProtoBuf wifiFP = wifiData.createWifiProfile(bootTime);
            wifiFP.setInt(3, 2);
            request.setProtoBuf(2, wifiFP);
        }
        request.setInt(10, 0);
        
        ProtoBuf glocRequest = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST);
        glocRequest.addProtoBuf(4, request);
        stats.maybeAddClientStats(os, state, glocRequest);
        return glocRequest;
    }
    
    /**
     * Handle internal state transitions. No externally-sourced information, other than
     * the time, may enter the system via this method. That is, every transition
     * caused by cell or wifi scan results, gls responses, changes to the settings,
     * or something else arriving from the radio or android code must go through the
     * individual methods defined below. Only timers or internal state transitions
     * are allowed to call this method.
     * 
     * This method should be time-idempotent, so that if you call this method
     * with the same arguments (except time) twice in a row, the second of the two
     * calls should be a no-op.
     */
    private void updateState(long now,
                             WifiScan newWifiScan, 
                             GlsLocatorResult glsLocatorResult, 
                             boolean glsQueryCompleted) {
        if (newWifiScan != null) {
            this.wifiScan = newWifiScan;
        }
        
        if (glsQueryCompleted) {
            glsQuery = null;
        }
        
        // purge old cache entries at most once an hour
        if (now - lastCachePurge > 3600000L) {
            // The age check uses boot time, but cache entries are purged against wall-clock time.
            state.discardOldCacheEntries(os.millisSinceEpoch());
            lastCachePurge = now;
        }
        
        // This is elapsed time since the last acquire, not a timestamp. It drives the 5 s minimum
        // hold in readyToUnwake.
        long timeSinceWakeLockAcquire = now - lastWakeLockAcquireTime;
        long maxWifiAge = Math.min(period, 45000L);
        long wifiAge = wifiScan == null ? 0 : now - wifiScan.deliveryTime;
        CellState cs = cellStatus.getPrimary();
        
        boolean cellWakeup = now >= nextTriggerTime;
        boolean cellTemporallyFresh = cs != null && cs.isValid()
                && now - cs.getTime() < 45000L;
        boolean wifiTemporallyFresh = wifiScan != null && wifiAge < maxWifiAge;
        boolean cellSpatiallyFresh = cellTemporallyFresh
                && cs != lastNetworkLocation.getCellResultPrimary();
        boolean wifiSpatiallyFresh = wifiTemporallyFresh
                && this.wifiScan != lastNetworkLocation.getWifiResultScan();
        boolean wantCellScan = cellWakeup && cellEnabled;
        boolean wantWifiScan = cellWakeup && wifiEnabled && 
            (!wifiSpatiallyFresh || maxWifiAge - wifiAge < 200L);
        boolean pendingCellScan = wantCellScan || (lastCellScanRequestTime != -1 &&
                (cs == null || lastCellScanRequestTime > cs.getTime()));
        boolean pendingWifiScan = wantWifiScan || (lastWifiScanRequestTime != -1 && wifiEnabled &&
                (wifiScan == null || lastWifiScanRequestTime > wifiScan.deliveryTime));
        boolean timeConstrainedPendingCellScan = pendingCellScan && 
            (wantCellScan || now - lastCellScanRequestTime < 5000L);
        boolean timeConstrainedPendingWifiScan = pendingWifiScan &&
            (wantWifiScan || now - lastWifiScanRequestTime < 5000L);
        boolean timeConstrainedScanPending = timeConstrainedPendingCellScan || 
                timeConstrainedPendingWifiScan;
        boolean pureScanWakeLock = (cellSpatiallyFresh || wifiSpatiallyFresh) 
            && (!timeConstrainedScanPending);
        // if wifi is enabled, it's because we're connected or are going to connect.
        // Thus, we should wait for a wifi scan to come in before processing any
        // cell scans.
        boolean gotScans = pureScanWakeLock || (!wifiEnabled && cellTemporallyFresh 
            && !timeConstrainedPendingCellScan);
        // A completed server query always runs the locator, so its result is consumed even without
        // a wakeup.
        boolean runLocator = glsQueryCompleted 
                || ((cellWakeup || locatorTicket) && gotScans);

        NetworkLocation newLocation = null;
        if (runLocator) {
            // Data that is stale or was already used for the last reported location is replaced by
            // an empty status or null. The locator therefore works only from new readings.
            newLocation = locator.computeLocation(cellSpatiallyFresh ? 
                    cellStatus.copy() : EMPTY_CELL_STATUS,
                wifiSpatiallyFresh ? wifiScan : null, glsLocatorResult);
        }
        
        boolean gotLocation = newLocation != null && newLocation.bestResult != null;
        boolean glsQueryCell = newLocation != null &&
                newLocation.cellResult.status == LocatorResult.ResultStatus.CACHE_MISS;
        boolean glsQueryWifi = newLocation != null && 
                newLocation.wifiResult.status == LocatorResult.ResultStatus.CACHE_MISS;
        // Only one server query may be outstanding. A wifi-only query also needs at least one
        // device in the scan.
        boolean wantGlsQuery = glsQuery == null && 
                (cellWakeup || glsQueryTicket)
                && ((glsQueryCell && cellSpatiallyFresh) ||
                (glsQueryWifi && wifiSpatiallyFresh && wifiScan.numDevices() > 0));

        boolean loseQueryTicket = wantGlsQuery || gotLocation;
        // With no query going out, a local fix is reported directly. Otherwise it is reported only
        // if shouldReportLocation accepts it.
        boolean reportLoc = gotLocation && (!wantGlsQuery 
            || shouldReportLocation(newLocation.bestResult, now));
        boolean isWakeLocked = isWakeLocked();
        boolean needWakeLock = !isWakeLocked && cellWakeup;
        
        // An outstanding query keeps the wake lock only if it was sent during the current hold.
        boolean gotPendingGlsQuery = (glsQuery != null && glsQueryTime >= lastWakeLockAcquireTime)
            || wantGlsQuery;

        boolean gotPendingScan = pendingCellScan || pendingWifiScan || gotPendingGlsQuery;

        boolean readyToUnwake = isWakeLocked && !cellWakeup && 
                (timeSinceWakeLockAcquire >= 5000L 
                        || !gotPendingScan);

        boolean alreadyAwake = isWakeLocked && cellWakeup && !readyToUnwake;
        
        // Tickets carry a wakeup forward until the locator has run, or until a query is sent or a
        // location is found. This way a wakeup that arrived before the scans did is not lost.
        locatorTicket = (locatorTicket || cellWakeup) && !runLocator;
        glsQueryTicket = (glsQueryTicket || cellWakeup) && !loseQueryTicket;
        
        // execute actions
        if (needWakeLock) {
            // Later timestamps in this pass use the acquire time, so the request times match
            // lastWakeLockAcquireTime.
            now = acquireWakeLock();
        }
        if (alreadyAwake) {
            // Restarts the 5 s minimum hold for this new wakeup.
            lastWakeLockAcquireTime = now;
        }
        if (cellWakeup) {
            // With the default period of Integer.MAX_VALUE * 1000 ms, the next trigger is
            // effectively never.
            nextTriggerTime = now + period;
        }
        if (wantCellScan) {
            os.cellRequestScan();
            lastCellScanRequestTime = now;
        }
        if (wantWifiScan) {
            os.wifiRequestScan();
            lastWifiScanRequestTime = now;
        }
        if (wantGlsQuery) {
            CellStatus cellStatus = cellSpatiallyFresh ? this.cellStatus : null;
            WifiScan wifiScan = wifiSpatiallyFresh && this.wifiScan.numDevices() > 0 
                    ? this.wifiScan : null;
            glsQuery = createGlsQueryRequest(cellStatus, wifiScan);
            glsQueryTime = now;
            glsQueryWifiScan = wifiScan;
            os.glsQuery(glsQuery, CellStatus.createCellularPlatformProfile(cellStatus));
        }
        if (reportLoc) {
            lastNetworkLocation = newLocation;
            state.lastKnown = newLocation.bestResult;
            TravelDetectionManager.TravelDetectionResult travelResult =
                    travelDetectionManager.detectTravelType(newLocation,
                    newLocation.getWifiResultScan());
            os.locationReport(lastNetworkLocation, travelResult.getType());
            os.onTravelModeDetected(travelResult);
        }
        
        // let's find the next alarm time 
        long nextAlarm = nextTriggerTime;
        // Schedules a wakeup at the end of the 5 s minimum hold, so the lock gets released even
        // with no trigger due.
        if (isWakeLocked() && !readyToUnwake) {
            // wake up again when the minimum wake lock time has passed
            nextAlarm = Math.min(nextAlarm, 
                    lastWakeLockAcquireTime + 5000L);
        }
        if (nextAlarm < Long.MAX_VALUE)
            os.alarmReset(0, nextAlarm);
        
        long timeSinceSave = now - lastStateCheckpointTime;
        // The state is saved after 2 h regardless. After 1 h it is saved only when the device is
        // awake, idle and the next alarm is more than 10 s away.
        if (timeSinceSave > 7200000L
            || (timeSinceSave > 3600000L && (nextAlarm - now > 10000L)
                && !pendingCellScan && !pendingWifiScan && glsQuery == null
                && isWakeLocked())) {
            os.stateCheckpoint(state);  
            lastStateCheckpointTime = now;
        }
        
        // The lock is released last, so the alarm and the checkpoint happen while the device is
        // still awake.
        if (readyToUnwake) {
            releaseWakeLock(now);
        }
    }

    /**
     * Decide whether we should report this location to the OS.
     *
     * If this is the first time we've reported anything, the answer should be
     * yes, if the location is not actively terrible (eg, horizontal accuracy
     * worse than 200km).
     *
     * If the old location is stale, it's better to report this one because
     * we just got some more recent data. We consider 45 seconds to be the
     * maximum tolerable staleness.
     *
     * If the old one is much better in terms of our estimate of accuracy,
     * we should just discard this one. 100 m is the fudge factor.
     */
    private boolean shouldReportLocation(LocatorResult newResult, long now) {
        boolean shouldReport;

        LocationInterface lastKnown = os.getLastKnownLocation();
        if (lastKnown == null) {
            // With no previous fix, a first fix is reported only if its accuracyMm is below
            // 200000.
            if (newResult.position.accuracyMm < 200000) {
                Logger.d("NetworkLocator", "Reporting available location " +
                        "since we've never reported one before.");
                shouldReport = true;
            } else {
                Logger.d("NetworkLocator", "Not reporting first fix as it may be " +
                        "significantly improved by going to the server.");
                shouldReport = false;
            }
        } else {
            long timeDiffMs = newResult.reportTime - lastKnown.getTimeSinceBoot();
            if (timeDiffMs >= 45000L) {
                Logger.d("NetworkLocator", "New location significantly newer than previous. " +
                        "Reporting it.");
                shouldReport = true;
            } else if (newResult.position.accuracyMm > lastKnown.getAccuracy() * 1000.0F
                    + 100000.0F) {
                Logger.d("NetworkLocator", "Not reporting location since the new location " +
                        "has worse accuracy than the previous one.");
                shouldReport = false;
            } else {
                shouldReport = true;
            }
        }
        return shouldReport;
    }
    
    private void setCellWifiEnabled(long now, boolean cellEnabled, boolean wifiEnabled) {
        boolean wasListening = this.cellEnabled || this.wifiEnabled;
        this.cellEnabled = cellEnabled;
        this.wifiEnabled = wifiEnabled;
        boolean isListening = this.cellEnabled || this.wifiEnabled;
        if (wasListening != isListening) {
            if (isListening) {
                // A trigger time in the past makes the updateState call below wake up and scan at
                // once.
                nextTriggerTime = now - 1;
            } else {
                // This parks the trigger far in the future, about 24.8 days, while nothing is
                // listening.
                nextTriggerTime = Integer.MAX_VALUE + now;
            }
        }
        updateState(now, null, null, false);
    }
    
    public void setPeriod(int periodSecs, boolean returnImmediately) {
        this.period = periodSecs * 1000L;
        // our new period is applied to our next trigger, if necessary
        long now = os.millisSinceBoot();
        // check if we're listening
        boolean isListening = cellEnabled || wifiEnabled;
        if (isListening) {
            // The trigger can only move earlier, never later. With returnImmediately, it fires on
            // the updateState call below.
            long minNextTriggerTime = returnImmediately ? 0 : now + this.period;
            nextTriggerTime = Math.min(nextTriggerTime, minNextTriggerTime);
        }
        updateState(now, null, null, false);
    }
    
    public void airplaneModeChanged(boolean airplaneModeEnabled) {
        setCellWifiEnabled(os.millisSinceBoot(), !airplaneModeEnabled, wifiEnabled);
    }
    
    public void alarmRing() {
        updateState(os.millisSinceBoot(), null, null, false);
    }
    
    public void cellScanResults(CellState cellState) {
        if (cellState == null) {
            Logger.d("NetworkLocator", "null cell state delivered");
            // A null result clears the request time, so the cell scan no longer counts as pending.
            lastCellScanRequestTime = -1;
        } else {
            cellStatus.setPrimary(cellState);
        }
        updateState(os.millisSinceBoot(), null, null, false);
    }
    
    public void cellSignalStrength(int asu) {
        // Only the value is stored; no state transition is run for it.
        cellStatus.setSignalStrength(asu);
    }
    
    public void glsQueryResponse(ProtoBuf response) {
        long now = os.millisSinceBoot();
        // The result is matched against the scan that was sent with the query, not the latest
        // scan.
        GlsLocatorResult result = GlsLocatorResult.fromGLocReply(response, glsQueryWifiScan, now);
        // Caches are updated before updateState, so the locator run that follows sees the new
        // entries.
        state.updateCachesFromGlsQueryResponse(response, os.millisSinceEpoch());
        updateState(now, null, result, true);
    }
    
    public void glsModelQueryResponse(ProtoBuf response) {
        modelStateManager.glsModelQueryResponse(response, os.millisSinceEpoch());
        modelStateManager.makeRequest();
    }

    public void wifiScanResults(WifiScan wifiScan) {
        // Null scans are dropped without running a state update.
        if (wifiScan != null) {
            updateState(os.millisSinceBoot(), wifiScan, null, false);
        }
    }

    public void wifiStateChanged(boolean wifiEnabled) {
        setCellWifiEnabled(os.millisSinceBoot(), cellEnabled, wifiEnabled);
    }
}

/*
 * Periodically refreshes the cell and Wi-Fi position caches from the location server, driven by
 * alarm 1 and server responses. In IDLE the alarm starts a refresh. If the NLP parameters are
 * still defaults they are fetched first. Next, every cached or seen device with an older database
 * version is queued and sent in batches of at most maxDevicesPerRefill, one request per response.
 * While a refresh runs, the same alarm is its timeout and a wake lock is held. The outcome is
 * recorded in both caches and decides when the next alarm fires.
 */
package com.google.android.location.cache;

import com.google.android.location.data.Position;
import com.google.android.location.data.WifiApPosition;
import com.google.android.location.os.NlpParametersState;
import com.google.android.location.os.Os;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.android.location.utils.Utils;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheUpdater {
    /**
     * Retry delay after a failed refresh; the clamp evaluates to 43200000 ms (12 h).
     */
    static final long REFRESH_RETRY_INTERVAL_MILLIS;
    /**
     * Placeholder primary cell, set as field 1 of every cellular profile that updateCache sends.
     */
    static final ProtoBuf DUMMY_PRIMARY_CELL = new ProtoBuf(LocserverMessageTypes.GCELL);
    /**
     * updateCache removes entries as it batches them, so each call sends the next batch.
     */
    final List<ProtoBuf> cellToUpdate = new ArrayList();
    final List<ProtoBuf> wifiToUpdate = new ArrayList();
    /**
     * These three are -1 outside a refresh, are set by fillUpdateList and are reset by
     * prepareNextRefresh.
     */
    int maxDevicesPerRefill = -1;
    int numTotalRpcs = -1;
    int numSuccessRpcs = -1;
    /**
     * Tracks wake lock 1 so it is acquired and released at most once per refresh.
     */
    boolean wakeLockAcquired = false;
    State state = State.IDLE;
    final Os os;
    final PersistentState persistentState;
    final SeenDevicesCache seenDevicesCache;
    final NlpParametersState nlpParamsState;

    enum State {
        IDLE,
        REFRESHING_NLP_PARAMS,
        REFRESHING_CACHE
    }

    static {
        REFRESH_RETRY_INTERVAL_MILLIS = Math.min(86400000, Math.max(43200000, 43200000));
        DUMMY_PRIMARY_CELL.setInt(1, -1);
        DUMMY_PRIMARY_CELL.setInt(2, -1);
    }

    public CacheUpdater(Os os, PersistentState persistentState, SeenDevicesCache seenDevicesCache, NlpParametersState nlpParameters) {
        this.os = os;
        this.persistentState = persistentState;
        this.seenDevicesCache = seenDevicesCache;
        this.nlpParamsState = nlpParameters;
    }

    /**
     * Responses are handled according to the state; in IDLE they are ignored.
     */
    public void glsDeviceLocationResponse(ProtoBuf glsResponse) {
        if (this.state == State.REFRESHING_NLP_PARAMS) {
            // Cancels the parameter timeout. startRefreshCache re-arms alarm 1 if it sends
            // anything; otherwise finishCurrentRefresh schedules the next refresh.
            this.os.alarmCancel(1);
            if (Utils.isSuccessfulRpc(glsResponse) && glsResponse.has(5)) {
                this.nlpParamsState.setParameters(glsResponse.getProtoBuf(5));
                startRefreshCache();
            } else {
                onFailedToGetNlpParams();
            }
        } else if (this.state == State.REFRESHING_CACHE) {
            // Caches are updated from every response, but only successful ones count toward the
            // 70% threshold.
            this.persistentState.updateCachesFromGlsQueryResponse(glsResponse, false, this.os.millisSinceEpoch());
            this.seenDevicesCache.updateCachesFromGlsQueryResponse(glsResponse);
            if (Utils.isSuccessfulRpc(glsResponse)) {
                this.numSuccessRpcs++;
            }
            // Sends the next batch, or ends the refresh when both lists are empty.
            updateCacheOrFinishCurrentRefresh();
        }
    }

    private void onFailedToGetNlpParams() {
        Logger.d("CacheUpdater", "Failed to get latest NlpParameters.");
        this.state = State.IDLE;
        // Records a failure, so the next alarm comes after the 12 h retry interval instead of 24
        // h.
        setLastRefreshTime(false);
        prepareNextRefresh();
        releaseWakeLock();
    }

    private void releaseWakeLock() {
        if (this.wakeLockAcquired) {
            this.os.wakeLockRelease(1);
            this.wakeLockAcquired = false;
        }
    }

    /**
     * Other alarm ids are ignored. A timeout in REFRESHING_CACHE still judges success by the
     * responses received so far.
     */
    public void alarmRing(int id) {
        if (id == 1) {
            switch (this.state) {
                case IDLE:
                    mightStartRefresh();
                    return;
                case REFRESHING_NLP_PARAMS:
                    Logger.w("CacheUpdater", "CacheUpdater terminated early when refreshing parameters.");
                    onFailedToGetNlpParams();
                    return;
                case REFRESHING_CACHE:
                    Logger.w("CacheUpdater", "CacheUpdater terminated early when refreshing cache.");
                    finishCurrentRefresh();
                    return;
                default:
                    return;
            }
        }
    }

    private void mightStartRefresh() {
        Logger.d("CacheUpdater", "Starting a new refresh.");
        // Default parameters are fetched first, and the cache refresh then continues from the
        // response handler.
        if (this.nlpParamsState.isDefault()) {
            startRefreshNlpParams();
        } else {
            startRefreshCache();
        }
    }

    private void startRefreshNlpParams() {
        Logger.d("CacheUpdater", "NlpParameters expired, need to sync with server.");
        // An empty request; the parameters are read from field 5 of the response.
        ProtoBuf gLocRequest = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST);
        this.os.glsDeviceLocationQuery(gLocRequest);
        acquireWakeLock();
        // Gives the server 10 s to answer before alarmRing treats the fetch as failed.
        this.os.alarmReset(1, this.os.millisSinceBoot() + 10000L);
        this.state = State.REFRESHING_NLP_PARAMS;
    }

    private void startRefreshCache() {
        fillUpdateList(this.persistentState.getCellCache(), this.persistentState.getWifiCache());
        // Sends the first batch at once. If nothing is outdated, the refresh ends here as a
        // success with zero RPCs and the state stays IDLE.
        boolean sent = updateCacheOrFinishCurrentRefresh();
        if (sent) {
            acquireWakeLock();
            // One timeout covers the whole refresh at 10 s per expected RPC; for example, 3 RPCs
            // allow 30 s from now.
            this.os.alarmReset(1, this.os.millisSinceBoot() + (this.numTotalRpcs * 10000L));
            this.state = State.REFRESHING_CACHE;
        }
    }

    private void acquireWakeLock() {
        if (!this.wakeLockAcquired) {
            this.os.wakeLockAcquire(1);
            this.wakeLockAcquired = true;
        }
    }

    private boolean updateCacheOrFinishCurrentRefresh() {
        boolean atLeastOneSent = updateCache();
        if (!atLeastOneSent) {
            finishCurrentRefresh();
        }
        return atLeastOneSent;
    }

    private void finishCurrentRefresh() {
        // Zero RPCs counts as success; otherwise at least 70% must succeed. For example, 2 of 3
        // gives 0.67 and fails, while 7 of 10 passes.
        boolean isRefreshSuccess = this.numTotalRpcs == 0 || ((float) this.numSuccessRpcs) / ((float) this.numTotalRpcs) >= 0.7F;
        if (isRefreshSuccess) {
            if (this.numTotalRpcs == 0) {
                Logger.d("CacheUpdater", String.format("Cache up-to-date. Wifi database: %d, Cell database: %d", this.nlpParamsState.getWifiDatabaseVersion(), this.nlpParamsState.getCellDatabaseVersion()));
            } else {
                Logger.d("CacheUpdater", String.format("Cache refreshed successfully. Wifi database: %d, Cell database: %d", this.nlpParamsState.getWifiDatabaseVersion(), this.nlpParamsState.getCellDatabaseVersion()));
            }
        } else {
            Logger.d("CacheUpdater", String.format("Failed to refrehs cache. Total RPCs: %d, successful RPC: %d", this.numTotalRpcs, this.numSuccessRpcs));
        }
        // The outcome decides whether the next alarm is 24 h or 12 h away.
        setLastRefreshTime(isRefreshSuccess);
        prepareNextRefresh();
        releaseWakeLock();
    }

    private void setLastRefreshTime(boolean isRefreshSuccess) {
        long nowMillisSinceBoot = this.os.millisSinceBoot();
        this.persistentState.setCacheRefreshMillisSinceBoot(nowMillisSinceBoot, isRefreshSuccess);
        this.seenDevicesCache.setLastRefreshMillisSinceBoot(nowMillisSinceBoot, isRefreshSuccess);
    }

    public void initialize() {
        prepareNextRefresh();
    }

    /**
     * Resets the batch state and returns to IDLE before re-arming alarm 1, which replaces any
     * timeout still pending.
     */
    private void prepareNextRefresh() {
        this.cellToUpdate.clear();
        this.wifiToUpdate.clear();
        this.maxDevicesPerRefill = -1;
        this.numTotalRpcs = -1;
        this.numSuccessRpcs = -1;
        this.state = State.IDLE;
        long alarmTime = getNextAlarmTime();
        this.os.alarmReset(1, alarmTime);
        Logger.d("CacheUpdater", "Cache refresh scheduled at " + alarmTime);
    }

    long getNextAlarmTime() {
        // Whichever cache is due first triggers the refresh, and that refresh covers both caches.
        return Math.min(getNextAlarmTime(this.persistentState.getCacheRefreshMillisSinceBoot(), this.persistentState.getLastRefreshIsSuccess()), getNextAlarmTime(this.seenDevicesCache.getLastRefreshMillisSinceBoot(), this.seenDevicesCache.getLastRefreshIsSuccess()));
    }

    long getNextAlarmTime(long lastRefreshMillisSinceBoot, boolean lastRefreshIsSuccess) {
        // Random jitter of up to +/- 10 minutes.
        long randomness = (long) ((Math.random() - 0.5d) * 2.0d * 600000.0d);
        // Example: a success at 1000000 ms since boot schedules the next refresh at 87400000 ms ±
        // 600000; a failure at the same time gives 44200000 ms ± 600000.
        return lastRefreshMillisSinceBoot + (lastRefreshIsSuccess ? 86400000L : REFRESH_RETRY_INTERVAL_MILLIS) + randomness;
    }

    /**
     * Builds one request from the pending lists: cells first, then Wi-Fi with whatever room
     * remains. Example: with a limit of 100, 60 cells and 80 Wi-Fi devices are sent as 60 cells +
     * 40 Wi-Fi, then the remaining 40 Wi-Fi on the next call. Returns false when both lists are
     * empty and nothing is sent.
     */
    private boolean updateCache() {
        ProtoBuf cellularProfile = null;
        int numAdded = 0;
        long now = this.os.millisSinceEpoch();
        if (this.cellToUpdate.size() > 0) {
            cellularProfile = new ProtoBuf(LocserverMessageTypes.GCELLULAR_PROFILE);
            cellularProfile.setProtoBuf(1, DUMMY_PRIMARY_CELL);
            cellularProfile.setLong(2, now);
            Iterator<ProtoBuf> iter = this.cellToUpdate.iterator();
            while (iter.hasNext() && numAdded < this.maxDevicesPerRefill) {
                cellularProfile.addProtoBuf(4, iter.next());
                iter.remove();
                numAdded++;
            }
        }
        ProtoBuf wifiProfile = null;
        // Wi-Fi is skipped entirely when the cells already filled the batch.
        if (numAdded < this.maxDevicesPerRefill && this.wifiToUpdate.size() > 0) {
            wifiProfile = new ProtoBuf(LocserverMessageTypes.GWIFI_PROFILE);
            wifiProfile.setLong(1, now);
            Iterator<ProtoBuf> wifiIter = this.wifiToUpdate.iterator();
            while (wifiIter.hasNext() && numAdded < this.maxDevicesPerRefill) {
                wifiProfile.addProtoBuf(2, wifiIter.next());
                wifiIter.remove();
                numAdded++;
            }
        }
        boolean hasItems = numAdded > 0;
        if (hasItems) {
            ProtoBuf request = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST);
            ProtoBuf requestElement = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST_ELEMENT);
            if (cellularProfile != null) {
                requestElement.setProtoBuf(1, cellularProfile);
            }
            if (wifiProfile != null) {
                requestElement.setProtoBuf(2, wifiProfile);
            }
            request.addProtoBuf(4, requestElement);
            this.os.glsDeviceLocationQuery(request);
            Logger.d("CacheUpdater", String.format("Sent %d cache items for refresh.", numAdded));
        }
        return hasItems;
    }

    /**
     * Resets the lists and the success counter, then queues every device whose stored version is
     * older than the current parameters. Entries that are already current get their reading time
     * set to now instead.
     */
    void fillUpdateList(TemporalCache<String, Position> cellCache, TemporalCache<Long, WifiApPosition> wifiCache) {
        this.cellToUpdate.clear();
        this.wifiToUpdate.clear();
        this.numSuccessRpcs = 0;
        long sinceEpochTime = this.os.millisSinceEpoch();
        if (cellCache != null) {
            int latestCellVersion = this.nlpParamsState.getCellDatabaseVersion();
            for (Map.Entry<String, CacheResult<Position>> cellEntry : cellCache.entrySet()) {
                if (cellEntry.getValue().getDatabaseVersion() < latestCellVersion) {
                    ProtoBuf cell = PersistentState.cellCacheKeyToGCell(cellEntry.getKey());
                    // Cell keys that cellCacheKeyToGCell cannot convert are skipped and never
                    // sent.
                    if (cell != null) {
                        this.cellToUpdate.add(cell);
                    }
                } else {
                    cellEntry.getValue().setReadingTime(sinceEpochTime);
                }
            }
        }
        int latestWifiVersion = this.nlpParamsState.getWifiDatabaseVersion();
        // Keeps a MAC from being queued twice when it appears in both the Wi-Fi cache and the
        // seen-devices cache.
        Set<Long> addedMacs = new HashSet<Long>();
        if (wifiCache != null) {
            for (Map.Entry<Long, CacheResult<WifiApPosition>> wifiKeyValue : wifiCache.entrySet()) {
                CacheResult<WifiApPosition> cacheResult = wifiKeyValue.getValue();
                WifiApPosition position = cacheResult.getPosition();
                // Outliers are queued even when current, carrying their outlier count.
                if (cacheResult.getDatabaseVersion() < latestWifiVersion || position.isOutlier()) {
                    long mac = wifiKeyValue.getKey();
                    int outlierCount = position.getOutlierCount();
                    this.wifiToUpdate.add(createWifiDeviceProtoBuf(mac, outlierCount));
                    addedMacs.add(mac);
                } else {
                    wifiKeyValue.getValue().setReadingTime(sinceEpochTime);
                }
            }
        }
        long nowSinceBoot = this.os.millisSinceBoot();
        if (this.seenDevicesCache != null) {
            for (Map.Entry<Long, SeenDevicesCache.SeenWifiAp> seenEntry : this.seenDevicesCache.entrySet()) {
                long seenMac = seenEntry.getKey();
                boolean isOutdated = seenEntry.getValue().getDatabaseVersion() < latestWifiVersion;
                // An outdated MAC already queued from the Wi-Fi cache falls through both branches
                // and gets no reading-time update.
                if (isOutdated && !addedMacs.contains(seenMac)) {
                    this.wifiToUpdate.add(createWifiDeviceProtoBuf(seenMac, 0));
                    addedMacs.add(seenMac);
                } else if (!isOutdated) {
                    seenEntry.getValue().setReadingTime(nowSinceBoot);
                }
            }
        }
        this.maxDevicesPerRefill = this.nlpParamsState.getMaxCacheRefillEntries();
        int totalDevices = this.cellToUpdate.size() + this.wifiToUpdate.size();
        // Batches needed, rounded up: 140 devices with a limit of 100 need 2 RPCs, and 0 devices
        // need 0.
        this.numTotalRpcs = (int) Math.ceil((double) totalDevices / this.maxDevicesPerRefill);
        if (totalDevices > 0) {
            Logger.d("CacheUpdater", String.format("Will refresh %d cell and %d WIFI.", this.cellToUpdate.size(), this.wifiToUpdate.size()));
        }
    }

    private ProtoBuf createWifiDeviceProtoBuf(long mac, int outlierCount) {
        ProtoBuf wifiDevice = new ProtoBuf(LocserverMessageTypes.GWIFI_DEVICE);
        wifiDevice.setLong(8, mac);
        wifiDevice.setString(1, "");
        // The outlier field is added only for a positive count.
        if (outlierCount > 0) {
            wifiDevice.setInt(10, outlierCount);
        }
        return wifiDevice;
    }
}

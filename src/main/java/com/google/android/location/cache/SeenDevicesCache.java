package com.google.android.location.cache;

import com.google.android.location.data.WifiUtils;
import com.google.android.location.os.FileSystem;
import com.google.android.location.os.NlpParametersState;
import com.google.android.location.os.Os;
import com.google.android.location.os.SimpleProtoBufStore;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.android.location.utils.Utils;
import com.google.android.location.utils.logging.Logger;
import com.google.common.base.Predicate;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A cache of recently observed wifi access points.
 */
public class SeenDevicesCache implements Predicate<ProtoBuf> {
  /** A specialized LRU cache with some statistics. */
  public static class LruCache<K, V> extends LinkedHashMap<K, V> {
    /**
     * Maximum number of entries. The map briefly holds capacity + 1 entries until
     * removeEldestEntry runs after a put.
     */
    private final int capacity;
    private final Stats stats;

    /**
     * Constructor.
     * @param stats The object used to gather the stats
     */
    public LruCache(int capacity, Stats stats) {
      // With access order, get() and put() on an existing key move it to the most recently used
      // end. The lookups in updateCachesFromGlsQueryResponse therefore also protect an entry from
      // eviction.
      super(capacity, .75f, true /* order by last access not by insertion */);
      this.capacity = capacity;
      this.stats = stats;
    }

    /** Evicts the eldest entry once the capacity is exceeded. */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
      // Called after each insertion, so at most one entry, the least recently accessed, is evicted
      // per put. Each one counts as a capacity eviction.
      final boolean removeEldest = size() > capacity;
      if (removeEldest) {
        stats.addCapacityEviction();
      }
      return removeEldest;
    }
  }

  /** A wifi access point record in the cache. */
  public static class SeenWifiAp {
    private final ProtoBuf device;

    private long lastCollectionMillisSinceBoot = -1L;

    public SeenWifiAp(ProtoBuf device) {
      this.device = device;
    }

    /**
     * Returns the database version this result comes from.
     * @return -1 if not set.
     */
    public int getDatabaseVersion() {
      // Field 5 holds the wifi database version of the cached result. clearGlsResult clears it
      // along with fields 2 and 4.
      return device.has(5)
          ? device.getInt(5)
          : -1;
    }

    /** @return the days since boot of last sighting or Integer.MAX_VALUE if not set. */
    public int getLastSeenDaysSinceBoot() {
      // Integer.MAX_VALUE marks a missing sighting, and discardOldEntries removes such entries
      // outright.
      return device.has(3)
          ? device.getInt(3)
          : Integer.MAX_VALUE;
    }

    /** Sets the collection probability reported by GLS. */
    private void setCollectionProb(float prob) {
      device.setFloat(4, prob);
    }

    /** @return the days since boot of last location result or Integer.MAX_VALUE if not set. */
    public int getDownloadDaysSinceBoot() {
      // Integer.MAX_VALUE means no cached result, so discardOldEntries skips the two-day expiry
      // check.
      return device.has(2)
          ? device.getInt(2)
          : Integer.MAX_VALUE;
    }

    /**
     * Caches the results of the GLS lookup for this Wifi AP.
     */
    void setGlsResult(long millisSinceBoot, float collectionProb, int wifiDatabaseVersion) {
      // Must run before setCollectionProb. The two-argument overload clears field 4, so reversing
      // the calls would drop the probability.
      setGlsResult(millisSinceBoot, wifiDatabaseVersion);
      setCollectionProb(collectionProb);
    }

    /**
     * Clears the cached results of the GLS lookup for this Wifi AP.
     */
    private void clearGlsResult() {
      // Field 3 (last seen) is kept, so the entry survives without a result.
      Utils.clearField(device, 2);
      Utils.clearField(device, 4);
      Utils.clearField(device, 5);
    }

    /**
     * Caches the results of the GLS lookup for this Wifi AP.
     */
    void setGlsResult(long millisSinceBoot, int wifiDatabaseVersion) {
      setReadingTime(millisSinceBoot);
      // Clears any probability from an earlier response, so a result without one never inherits a
      // stale value.
      Utils.clearField(device, 4);
      device.setInt(5, wifiDatabaseVersion);
    }

    /**
     * Sets the reading time, in days since boot.
     */
    void setReadingTime(long millisSinceBoot) {
      // Stored at day granularity, rounded by getDaysSinceBoot.
      device.setInt(2,
          getDaysSinceBoot(millisSinceBoot));
    }

    /** Converts the saved timestamps from the saver's boot session to the current one. */
    private void adjustTimestamps(long saverBootTime, long bootTime,
        long nowMillisSinceBoot) {
      // Day counts are relative to the saver's boot and are rebased onto the current boot.
      // Example: day 3 saved by a session that booted 5 days before the current one becomes day
      // -2.
      if (device.has(2)) {
        final long saverMillisReadingSinceBoot =
          device.getInt(2) * 86400000L;
        final long millisReadingSinceBoot = convertTimeSinceBoot(saverBootTime,
            saverMillisReadingSinceBoot, bootTime, nowMillisSinceBoot);
        device.setInt(2,
            getDaysSinceBoot(millisReadingSinceBoot));
      }
      if (device.has(3)) {
        final long saverMillisLastSeenSinceBoot =
          device.getInt(3) * 86400000L;
        final long millisLastSeenSinceBoot = convertTimeSinceBoot(saverBootTime,
            saverMillisLastSeenSinceBoot, bootTime, nowMillisSinceBoot);
        device.setInt(3,
            getDaysSinceBoot(millisLastSeenSinceBoot));
      }
    }

    /** Converts a time since the saver's boot to a time since the current boot. */
    private long convertTimeSinceBoot(long saverBootTime,
        long saverMillisSinceBoot, long bootTime, long nowMillisSinceBoot) {
      // Shifts by the difference of the two boot times, both in millis since epoch. The result is
      // negative for moments before the current boot.
      long millisSinceBoot =  saverMillisSinceBoot + saverBootTime
          - bootTime;

      // Make sure we can't return a value in the future.
      millisSinceBoot = Math.min(nowMillisSinceBoot, millisSinceBoot);
      return millisSinceBoot;
    }

    /**
     * Returns the days since boot of this time since boot.
     */
    private int getDaysSinceBoot(long millisSinceBoot) {
      // Example: 86,000,000 ms is 0.995 days and floors to 0. The error of 86,000,000 exceeds
      // 85,800,000 (a day minus 10 minutes), so day 1 is returned. Negative inputs work the same
      // way: -1,000 ms floors to -1 and rounds up to 0.
      double ratio = millisSinceBoot * 1.0 / 86400000L;
      long daysSinceBoot = (long) Math.floor(ratio);
      long flooredDayMillis = daysSinceBoot * 86400000L;
      long error = Math.abs(flooredDayMillis - millisSinceBoot);
      // Round up to the next day if we are less than 10 minutes from it.
      final long ERROR_THRESHOLD_MILLIS = 10 * 60 * 1000;
      if (error > 86400000L - ERROR_THRESHOLD_MILLIS) {
        daysSinceBoot++;
      }
      return (int) daysSinceBoot;
    }
  }

  private final Stats wifiCacheStats = new Stats();
  private final Os os;
  private final NlpParametersState nlpParamsState;
  /**
   * Keys come from field 1 of stored devices on load, and from field 8 or the parsed MAC string in
   * responses.
   */
  private final LruCache<Long, SeenWifiAp> wifiApCache = new LruCache<Long, SeenWifiAp>(1000,
      wifiCacheStats);
  private final SimpleProtoBufStore dataStore;
  private long lastRefreshMillisSinceBoot;
  private boolean lastRefreshIsSuccess;

  public SeenDevicesCache(Os os, NlpParametersState nlpParamsState) {
    this.os = os;
    this.nlpParamsState = nlpParamsState;
    // This object is handed over as the store's predicate; see apply.
    this.dataStore = new SimpleProtoBufStore(
        2,
        LocserverMessageTypes.NLP_SEEN_DEVICES_CACHE,
        getFile(os),
        this,
        os,
        os.getEncryptionKeyOrNull());
    // Starts empty with a randomized last refresh. load replaces both when a saved cache is read.
    clear();
  }

  /** Convenience method to update all caches from a single GLS response pb. */
  public void updateCachesFromGlsQueryResponse(ProtoBuf response) {
    if (!Utils.containsOneValidGLocRequestElement(response)) {
      // No results => done!
      return;
    }
    // Read once, so every entry updated from this response gets the same reading time.
    long earliestResponseTime = os.millisSinceBoot();
    ProtoBuf deviceList = response.getProtoBuf(2);
    final int wifiDatabaseVersion = nlpParamsState.getWifiDatabaseVersion();
    for (int i = 0; i < deviceList.getCount(3); i++) {
      ProtoBuf networkDeviceListElement = deviceList
          .getProtoBuf(3, i);
      if (networkDeviceListElement.has(3)) {
        ProtoBuf networkDevice =
          networkDeviceListElement.getProtoBuf(3);
        long key;
        // Field 8 carries a numeric key; otherwise the key comes from the MAC string in field 1. A
        // key of -1 is skipped.
        if (networkDevice.has(8)) {
          key = networkDevice.getLong(8);
        } else {
          key = WifiUtils.macToLong(networkDevice.getString(1));
        }
        if (key != -1) {
          // Only APs already in the cache are updated; unknown APs in the response are ignored.
          // The get also marks the entry as recently used.
          SeenWifiAp seenDevice = wifiApCache.get(key);
          if (seenDevice != null) {
            if (networkDeviceListElement.has(4)) {
              float prob = networkDeviceListElement.getFloat(4);
              seenDevice.setGlsResult(earliestResponseTime, prob, wifiDatabaseVersion);
            } else {
              // No collection probability in the response.
              seenDevice.setGlsResult(earliestResponseTime, wifiDatabaseVersion);
            }
          }
        }
      }
    }
  }

  /**
   * Loads the cache from Disk.
   */
  public void load()  {
    try {
      ProtoBuf diskCache = dataStore.load();
      unpackCache(diskCache);
      // Runs after unpacking so it works on rebased timestamps, dropping entries that went stale
      // while on disk.
      discardOldEntries();
      Logger.d("SeenDevicesCache", String.format("Loaded %d entries, last refresh: %d",
          wifiApCache.size(), lastRefreshMillisSinceBoot));
    } catch (IOException e) {
      // Error while parsing: empty the cache.
      this.clear();
      Logger.d("SeenDevicesCache", e.toString());
    }
  }

  @Override
  public boolean apply(ProtoBuf arg) {
    // unpackCache reads fields 1 (saver boot time) and 2 (last refresh) without checking for them.
    return arg.has(1) &&
        arg.has(2);
  }

  /** Read-only view of the contents of the cache. */
  public Set<Map.Entry<Long, SeenWifiAp>> entrySet() {
    return Collections.unmodifiableSet(wifiApCache.entrySet());
  }

  /**
   * Writes the cache to Disk.
   */
  public void save()  {
    // Expired entries are dropped before packing so they are never written out.
    discardOldEntries();
    dataStore.save(packCache());
  }

  /** A timestamp corresponding to the last time we updated the environment from the server. */
  public long getLastRefreshMillisSinceBoot() {
    return lastRefreshMillisSinceBoot;
  }

  /** Whether the last update was successful. */
  public boolean getLastRefreshIsSuccess() {
    return lastRefreshIsSuccess;
  }

  /** Sets the last time (in device time) the environment was refreshed from the server. */
  public void setLastRefreshMillisSinceBoot(final long lastRefreshMillisSinceBoot,
      final boolean isSuccess) {
    this.lastRefreshMillisSinceBoot = lastRefreshMillisSinceBoot;
    this.lastRefreshIsSuccess = isSuccess;
  }

  /** Extracts the cache stats and resets them. */
  public ProtoBuf extractStats() {
    return wifiCacheStats.extractAndReset(wifiApCache.capacity, wifiApCache.size());
  }

  private void unpackCache(ProtoBuf diskCache) {
    // Field 1 is the saver's boot time in millis since epoch, and field 2 its last refresh in
    // millis since that boot, as written by packCache.
    long saverBootTime = diskCache.getLong(1);
    long refreshMillisSinceBoot =
        diskCache.getLong(2);

    long currentMillisSinceEpoch = os.millisSinceEpoch();
    long currentMillisSinceBoot = os.millisSinceBoot();
    // Example: saver booted at epoch 1,000,000 and refreshed 50,000 ms later, giving 1,050,000.
    // With the current boot at 1,200,000 the refresh becomes -150,000 ms since boot.
    long refreshMillisSinceEpoch = saverBootTime + refreshMillisSinceBoot;
    // Boot time of the current session, in millis since epoch.
    long bootTime =
        currentMillisSinceEpoch - currentMillisSinceBoot;
    // Make sure the last refresh isn't in the future.
    if (refreshMillisSinceEpoch > currentMillisSinceEpoch) {
      refreshMillisSinceEpoch = currentMillisSinceEpoch;
    }
    refreshMillisSinceBoot = refreshMillisSinceEpoch - bootTime;

    setLastRefreshMillisSinceBoot(refreshMillisSinceBoot,
        diskCache.getBool(4));

    for (int i = 0; i < diskCache.getCount(3); ++i) {
      ProtoBuf networkDevice = diskCache.getProtoBuf(3, i);
      // Devices without a key in field 1 are skipped rather than failing the load.
      if (isValid(networkDevice)) {
        SeenWifiAp entry = new SeenWifiAp(networkDevice);
        entry.adjustTimestamps(saverBootTime, bootTime,
            currentMillisSinceBoot);
        long key = networkDevice.getLong(1);
        // Insertion follows the saved order, which packCache wrote from least to most recently
        // used, so the LRU order survives a round trip.
        wifiApCache.put(key, entry);
      }
    }
  }

  private ProtoBuf packCache() {
    ProtoBuf output = new ProtoBuf(LocserverMessageTypes.NLP_SEEN_DEVICES_CACHE);
    for (Map.Entry<Long, SeenWifiAp> device : wifiApCache.entrySet()) {
      // Day fields stay relative to the boot time written to field 1 below, which unpackCache uses
      // to rebase them.
      ProtoBuf networkDevice = device.getValue().device;
      output.addProtoBuf(3, networkDevice);
    }
    output.setLong(1, os.bootTime());
    output.setLong(2, lastRefreshMillisSinceBoot);
    output.setBool(4, lastRefreshIsSuccess);
    return output;
  }

  /** Ensures the validity of the ProtoBuf. */
  private boolean isValid(ProtoBuf networkDevice) {
    return networkDevice != null && networkDevice.isValid() && networkDevice.has(1);
  }

  /**
   * Also used when loading fails, so an unreadable file resets both the entries and the last
   * refresh time.
   */
  private void clear() {
    // Randomly set the last refresh between now and 24h ago.
    double timeToExpirationMillis = Math.random() * 8.64E07;
    // 8.64E07 ms is 24 hours, so the offset lies in [0, 24h).
    long longTimeToExpirationMillis = (long) Math.floor(timeToExpirationMillis);
    setLastRefreshMillisSinceBoot(os.millisSinceBoot() - longTimeToExpirationMillis, true);
    wifiApCache.clear();
    Logger.d("SeenDevicesCache", String.format("Clearing device cache, last refresh: %d",
        lastRefreshMillisSinceBoot));
  }

  private static File getFile(FileSystem fileSystem) {
    return new File(fileSystem.seenDevicesCacheDir(), DATA_STORE_ID);
  }

  /** Removes entries from the cache if they are too old. */
  public void discardOldEntries() {
    final long millisSinceBoot = os.millisSinceBoot();
    // Two days for locations, seven days for sightings.
    final long locationCutoffTimeMillisSinceBoot = millisSinceBoot - 172800000L;
    final long cutoffTimeMillisSinceBoot = millisSinceBoot - 604800000L;

    Iterator<Map.Entry<Long, SeenWifiAp>> iter = wifiApCache.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<Long, SeenWifiAp> entry = iter.next();
      // Comparisons are at day granularity. Example: at 10 days since boot the sighting cutoff is
      // day 3, so an entry last seen on day 2 is removed and one seen on day 3 is kept.
      int lastSeenDaysSinceBoot = entry.getValue().getLastSeenDaysSinceBoot();
      int glsDaysSinceBoot = entry.getValue().getDownloadDaysSinceBoot();

      // A missing sighting removes the entry without counting an eviction.
      if (lastSeenDaysSinceBoot == Integer.MAX_VALUE) {
        // Invalid entry => remove.
        iter.remove();

      } else if (lastSeenDaysSinceBoot * 86400000L < cutoffTimeMillisSinceBoot) {
        // This was last seen a long time ago: no point keeping it around.
        iter.remove();
        wifiCacheStats.addExpirationEviction();
        Logger.d("SeenDevicesCache",
            String.format("Discarding %d because never seen for a long time.", entry.getKey()));

      } else if ((glsDaysSinceBoot != Integer.MAX_VALUE) &&
          (glsDaysSinceBoot * 86400000L < locationCutoffTimeMillisSinceBoot)) {
        // The cached value is too old: nuke it.
        wifiCacheStats.addExpirationEviction();
        // The entry and its sighting stay; only the cached result is dropped, and this still
        // counts as an expiration eviction.
        entry.getValue().clearGlsResult();
        Logger.d("SeenDevicesCache",
            String.format("Removing cache result of %d because it's too old.", entry.getKey()));
      }
    }
  }

  private static final String DATA_STORE_ID = "nlp_devices";
}

/*
 * Attaches client cache statistics to outgoing GLOC_REQUESTs at most once an hour. The time of the
 * last report lives in one field, set at construction and by reset, and maybeAddClientStats
 * compares it with the boot clock each time a request is built. When due, the cell and wifi caches
 * from PersistentState hand over their stats and restart their counters, and the seen devices
 * cache adds its own.
 */
package com.google.android.location;

import com.google.android.location.cache.PersistentState;
import com.google.android.location.cache.SeenDevicesCache;
import com.google.android.location.os.Os;
import com.google.gmm.common.io.protocol.ProtoBuf;

/**
 * Client statistics sent to the server now and then: the cache stats of the cell cache, the
 * wifi cache and the seen devices cache, at most once per {@link #CLIENT_STATS_INTERVAL_MILLIS}.
 * Not to be confused with the per-cache counters of {@code cache.Stats}.
 */
public class Stats {
  /** Time between two reports of the client stats. */
  static final long CLIENT_STATS_INTERVAL_MILLIS = 3600000L;

  private final SeenDevicesCache seenDevicesCache;

  /** Millis since boot of the last reset or report. */
  private long lastClientStatsMillisSinceBoot;

  public Stats(Os os, PersistentState state, SeenDevicesCache seenDevicesCache) {
    this.seenDevicesCache = seenDevicesCache;
    // Starting at construction time means the first report comes a full interval after creation,
    // not on the first request.
    this.lastClientStatsMillisSinceBoot = os.millisSinceBoot();
  }

  /** Starts a new interval at the given time. */
  public void reset(long nowMillisSinceBoot) {
    lastClientStatsMillisSinceBoot = nowMillisSinceBoot;
  }

  /**
   * Adds the caches' GCLIENT_CACHE_STATS to the GLOC_REQUEST (tag 9) once the interval since the
   * last reset or report has passed. Their counters restart with each report.
   */
  public void maybeAddClientStats(Os os, PersistentState state, ProtoBuf glocRequest) {
    long now = os.millisSinceBoot();
    // The boot clock keeps wall clock changes out of the timing. Example: last report at 1,000,000
    // ms and now 4,599,999 ms gives 3,599,999 < 3,600,000, so nothing is added.
    if (now - lastClientStatsMillisSinceBoot < CLIENT_STATS_INTERVAL_MILLIS) {
      return;
    }
    // Updated before adding, so the next report waits another full hour from now.
    lastClientStatsMillisSinceBoot = now;
    // Three tag 9 entries are added in this order: cell, wifi, seen devices.
    glocRequest.addProtoBuf(9, state.cellCache.extractStatsAndReset());
    glocRequest.addProtoBuf(9, state.wifiCache.extractStatsAndReset());
    glocRequest.addProtoBuf(9, seenDevicesCache.extractStats());
  }
}

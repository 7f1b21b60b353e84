package com.google.android.location.cache;

import com.google.android.location.data.Persistent;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An in-memory cache implementation which keeps track of:
 *  - Statistics (access counts)
 *  - LRU entries
 *  - Expired entries
 *
 * The keys and the value objects have to be Persistent.
 */
public class TemporalCache<K, P> implements Persistent<TemporalCache<K, P>> {
  final Contents<K, CacheResult<P>> contents;
  private final Persistent<K> keySaver;
  private final Persistent<CacheResult<P>> valueSaver;
  private final Stats stats;

  public TemporalCache(int capacity, Persistent<K> keySaver, Persistent<CacheResult<P>> valueSaver) {
    this.keySaver = keySaver;
    this.valueSaver = valueSaver;
    this.stats = new Stats();
    this.contents = new Contents<K, CacheResult<P>>(capacity, stats);
  }

  /** Content iterator */
  Set<Map.Entry<K, CacheResult<P>>> entrySet() {
    return contents.entrySet();
  }

  /**
   * Removes entries from the cache if they are too old.
   */
  public void discardOldEntries(long expiryTimestampMillisSinceEpoch, long minLastSeenMillisSinceEpoch) {
    Iterator<Map.Entry<K, CacheResult<P>>> iter = contents.entrySet().iterator();
    // Note that this will not trigger an LRU since contents implements a LinkedHashMap
    // with accessOrder == true.
    while (iter.hasNext()) {
      Map.Entry<K, CacheResult<P>> entry = iter.next();
      CacheResult<P> cacheResult = entry.getValue();

      // Last seen is checked first, so an entry failing both tests counts once. Both bounds are
      // millis since the epoch, like every time stored here.
      if (cacheResult.getLastSeenTime() < minLastSeenMillisSinceEpoch) {
        stats.addExpirationEviction();
        Logger.d("TemporalCache", String.format("Discarding %s because never seen recently.",
              entry.getKey()));
        iter.remove();
      } else if (cacheResult.getReadingTime() < expiryTimestampMillisSinceEpoch) {
        stats.addExpirationEviction();
        Logger.d("TemporalCache", String.format("Discarding %s because result too old.",
              entry.getKey()));
        iter.remove();
      }
    }
  }

  /**
   * Remove all entries.
   */
  public void clear() {
    contents.clear();
  }

  /**
   * Stores the results of a query into this cache.
   *
   * @param create Whether a cache entry should be created or not.
   * @param key The key with which the results should be stored.
   * @param databaseVersion The version of the wifi (or, for cells, cell) database used for
   *     the lookup.
   * @param value The response returned by the query based on the given key.
   * @param lastSeenMillisSinceEpoch The latest time the key was seen.
   */
  public void insertPosition(boolean create, K key, int databaseVersion, P value,
      long lastSeenMillisSinceEpoch) {
    // Store.
    CacheResult<P> cacheResult = contents.get(key);
    // With create false, a new key is dropped. An existing entry is updated whatever create is.
    if (cacheResult == null) {
      if (create) {
        cacheResult = new CacheResult<P>(databaseVersion, value, lastSeenMillisSinceEpoch);
        // May push out the least recently used entry, counted as a capacity eviction.
        contents.put(key, cacheResult);
        stats.addInsertion();
      }
    } else {
      cacheResult.setGlsResult(databaseVersion, value, lastSeenMillisSinceEpoch);
    }
  }

  /**
   * Fetch an entry from the cache.
   *
   * @param key The key whose corresponding value needs to be fetched.
   * @param lookupTimeMillisSinceEpoch The time at which the key is being queried.
   * @return The stored value corresponding to the key if it is present else null
   */
  public CacheResult<P> lookup(K key, long lookupTimeMillisSinceEpoch) {
    // Look up...
    CacheResult<P> cacheResult = contents.get(key);
    // ... and count the hit.
    if (cacheResult != null) {
      // Only a hit refreshes last seen, but a miss still counts as a lookup.
      cacheResult.setLastSeenTime(lookupTimeMillisSinceEpoch);
    }
    stats.addLookup(cacheResult != null);
    return cacheResult;
  }

  /** Looks up a key without updating its last seen time. */
  public CacheResult<P> lookupWithoutUpdatingLastSeen(K key) {
    // The get still moves the entry to the most recently used end.
    CacheResult<P> result = contents.get(key);
    stats.addLookup(result != null);
    return result;
  }

  /**
   * @return The number of keys stored in the cache.
   */
  public int size() {
    return contents.size();
  }

  /**
   * Extracts the stats, then resets them to zero.
   */
  public ProtoBuf extractStatsAndReset() {
    return stats.extractAndReset(contents.capacity, contents.size());
  }

  @Override
  public String toString() {
    return contents.toString();
  }

  /** Reads all this cache entries from file. */
  @Override
  public TemporalCache<K, P> load(DataInput input) throws IOException {
    try {
      // The count is read before clearing, but any failure also clears, so no partial cache
      // remains.
      int count = input.readInt();
      clear();
      for (int i = 0; i < count; ++i) {
        K key = keySaver.load(input);
        CacheResult<P> value = valueSaver.load(input);
        // Entries go in saved order, restoring LRU order. A count above capacity evicts the
        // earliest ones as capacity evictions.
        contents.put(key, value);
        Logger.d("TemporalCache", String.format("Loaded entry, key=[%s], value=%s", key, value));
      }
    } catch (IOException e) {
      clear(); // Restore cache to a valid state.
      throw e;
    }
    return this;
  }

  /** Writes all this cache entries to file. */
  @Override
  public void save(TemporalCache<K, P> object, DataOutput output) throws IOException {
    // Writes the given object's contents using this cache's savers. Layout: an int count, then
    // alternating key and value records, least recently used first.
    final int count = object.contents.size();
    output.writeInt(count);
    for (Map.Entry<K, CacheResult<P>> entry : object.contents.entrySet()) {
      keySaver.save(entry.getKey(), output);
      valueSaver.save(entry.getValue(), output);
    }
  }

  /**
   * A specialized LRU cache with some statistics.
   */
  static class Contents<K, V> extends LinkedHashMap<K, V> {
    final int capacity;
    final Stats stats;

    Contents(int capacity, Stats stats) {
      // Same access-ordered LRU as SeenDevicesCache.LruCache.
      super(capacity, .75f, true /* order by last access not by insertion */);
      this.capacity = capacity;
      this.stats = stats;
    }

    /** Evicts the eldest entry once the capacity is exceeded. */
    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
      final boolean removeEldest = size() > capacity;
      if (removeEldest) {
        stats.addCapacityEviction();
      }
      return removeEldest;
    }
  }
}

package com.google.android.location.cache;

import com.google.android.location.data.TemporalObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU cache whose entries also expire with time.
 */
class TemporalLRUCache<K, V> extends LinkedHashMap<K, TemporalObject<V>> {
  private final int capacity;

  TemporalLRUCache(int capacity) {
    super(capacity, .75f, true /* order by access not by insertion */);
    this.capacity = capacity;
  }

  /** Evicts the eldest entry once the capacity is exceeded. */
  @Override
  protected boolean removeEldestEntry(Map.Entry<K, TemporalObject<V>> eldest) {
    final boolean removeEldest = size() > capacity;
    if (removeEldest) {
      // Runs while the entry is still in the map.
      onRemoveEntry(eldest);
    }
    return removeEldest;
  }

  /** Called when an entry is removed. */
  protected void onRemoveEntry(Map.Entry<K, TemporalObject<V>> eldest) {
    // Sub-classes will handle this.
  }

  /**
   * Prunes entries that are too old.
   */
  public void discardOldEntries(long expiryTimeMillisSinceEpoch, long minLastUsedMillisSinceEpoch) {
    // Times here are millis since epoch. Creation time is checked first. onRemoveEntry runs only
    // for capacity evictions and these expiries, always before the entry is removed.
    Iterator<Map.Entry<K, TemporalObject<V>>> iter = entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<K, TemporalObject<V>> entry = iter.next();
      TemporalObject<V> temporalObject = entry.getValue();

      if (temporalObject.getCreationTimeInMillisSinceEpoch() < expiryTimeMillisSinceEpoch) {
        onRemoveEntry(entry);
        iter.remove();
      } else if (temporalObject.getLastUsedTimeInMillisSinceEpoch() < minLastUsedMillisSinceEpoch) {
        onRemoveEntry(entry);
        iter.remove();
      }
    }
  }

  public int getCapacity() {
    return capacity;
  }
}

/*
 * Counts cache events (capacity and expiration evictions, insertions, lookups and lookup hits)
 * under fixed tags of one stats ProtoBuf; extractAndReset returns that ProtoBuf with capacity and
 * size filled in, then starts a fresh zeroed one.
 */
package com.google.android.location.cache;

import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;

/**
 * Object used to compute cache stats.
 */
class Stats {
  private ProtoBuf protoBuf = zeroCounts();

  public void addCapacityEviction() {
    increment(3);
  }

  public void addExpirationEviction() {
    increment(4);
  }

  public void addInsertion() {
    increment(5);
  }

  public void addLookup(boolean hit) {
    increment(6);

    if (hit) {
      increment(7);
    }
  }

  public ProtoBuf extractAndReset(int capacity, int size) {
    ProtoBuf output = protoBuf;
    output.setInt(1, capacity);
    output.setInt(2, size);
    // The returned ProtoBuf is no longer referenced here, so later counts go only into the new
    // one.
    protoBuf = zeroCounts();
    return output;
  }

  /**
   * zeroCounts sets each counted tag, 3 to 7, to 0 first, so the first increment of any tag reads
   * 0.
   */
  private void increment(int tag) {
    int count = protoBuf.getInt(tag);
    protoBuf.setInt(tag, count + 1);
  }

  private static ProtoBuf zeroCounts() {
    ProtoBuf output = new ProtoBuf(LocserverMessageTypes.GCLIENT_CACHE_STATS);

    output.setInt(3, 0);
    output.setInt(4, 0);
    output.setInt(5, 0);
    output.setInt(6, 0);
    output.setInt(7, 0);
    return output;
  }
}

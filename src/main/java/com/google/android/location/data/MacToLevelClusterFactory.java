/*
 * Flattens the MAC to cluster entries of a MODEL_REPLY into a map; a MAC listed more than once
 * keeps its last cluster.
 */
package com.google.android.location.data;

import com.google.gmm.common.io.protocol.ProtoBuf;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the MAC to level cluster assignments of a MODEL_REPLY (GLOC_REPLY_ELEMENT tag 6).
 * Layout:
 *
 * <pre>
 * MODEL_REPLY         1 repeated message MAC_LEVEL_CLUSTER
 * MAC_LEVEL_CLUSTER   1 int64 MAC
 *                     2 string level cluster feature id (absent or empty: in no cluster)
 * </pre>
 */
public class MacToLevelClusterFactory {

  /**
   * A MAC in no cluster maps to "", not null. A null reply gives an empty map.
   */
  public static Map<Long, String> create(ProtoBuf modelReply) {
    Map<Long, String> macToCluster = new HashMap<Long, String>();
    if (modelReply != null) {
      for (int i = 0; i < modelReply.getCount(1); i++) {
        ProtoBuf entry = modelReply.getProtoBuf(1, i);
        String cluster = entry.getString(2);
        // Mapping an absent cluster to "" lets callers tell a MAC known to be in no cluster (value
        // "") from one the reply never mentioned (get returns null).
        macToCluster.put(entry.getLong(1), cluster == null ? "" : cluster);
      }
    }
    return macToCluster;
  }
}

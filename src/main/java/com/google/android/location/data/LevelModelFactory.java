/*
 * Parses a LEVEL_MODEL proto into a LevelModel: each AP_POSITION becomes a MAC to LatLng entry,
 * and the level number is taken when present.
 */
package com.google.android.location.data;

import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a LevelModel from MODEL_REPLY tag 3 (the level model). Layout:
 *
 * <pre>
 * LEVEL_MODEL         1 int32 level number times 1000 (absent when not known)
 *                     2 repeated message AP_POSITION
 * AP_POSITION         1 int64 MAC
 *                     2 int32 latitude E7
 *                     3 int32 longitude E7
 * </pre>
 */
public class LevelModelFactory implements ProtoFactory<LevelModel> {

  @Override
  public ProtoBuf newProto() {
    return new ProtoBuf(LocserverMessageTypes.LEVEL_MODEL);
  }

  @Override
  public LevelModel create(ProtoBuf proto) {
    // A missing level model gives null rather than an empty model.
    if (proto == null) {
      return null;
    }
    Map<Long, LatLng> aps = new HashMap<Long, LatLng>();
    for (int i = 0; i < proto.getCount(2); i++) {
      ProtoBuf ap = proto.getProtoBuf(2, i);
      // A MAC listed twice keeps its last position.
      aps.put(ap.getLong(1), new LatLng(ap.getInt(2), ap.getInt(3)));
    }
    // An absent level number becomes Integer.MIN_VALUE, the same not-known marker Position uses.
    return new LevelModel(proto.has(1) ? proto.getInt(1) : Integer.MIN_VALUE, aps);
  }
}

/*
 * Parses a LEVEL_SELECTOR proto into a LevelSelector: each SELECTOR_LEVEL becomes a Level with its
 * feature id and a MAC to ApSignal map, kept in proto order.
 */
package com.google.android.location.data;

import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a LevelSelector from MODEL_REPLY tag 2 (the level selector, or model cluster). Layout:
 *
 * <pre>
 * LEVEL_SELECTOR      1 repeated message SELECTOR_LEVEL
 * SELECTOR_LEVEL      1 string level feature id (the key of its LevelModel)
 *                     2 repeated message AP_SIGNAL
 * AP_SIGNAL           1 int64 MAC
 *                     2 float mean normalized RSSI (dBm)
 *                     3 float standard deviation of the RSSI (dB)
 * </pre>
 */
public class LevelSelectorFactory implements ProtoFactory<LevelSelector> {

  @Override
  public ProtoBuf newProto() {
    return new ProtoBuf(LocserverMessageTypes.LEVEL_SELECTOR);
  }

  @Override
  public LevelSelector create(ProtoBuf proto) {
    // A missing selector gives null, not a selector with no levels.
    if (proto == null) {
      return null;
    }
    List<LevelSelector.Level> levels = new ArrayList<LevelSelector.Level>();
    for (int i = 0; i < proto.getCount(1); i++) {
      ProtoBuf level = proto.getProtoBuf(1, i);
      Map<Long, LevelSelector.ApSignal> aps = new HashMap<Long, LevelSelector.ApSignal>();
      for (int j = 0; j < level.getCount(2); j++) {
        ProtoBuf ap = level.getProtoBuf(2, j);
        // A MAC listed twice on a level keeps its last signal; the floats are stored as read, and
        // LevelSelector raises any deviation under 1 when scoring.
        aps.put(ap.getLong(1), new LevelSelector.ApSignal(ap.getFloat(2), ap.getFloat(3)));
      }
      // Order matters: LevelSelector breaks ties in favour of the earlier level.
      levels.add(new LevelSelector.Level(level.getString(1), aps));
    }
    return new LevelSelector(levels);
  }
}

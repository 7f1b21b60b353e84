package com.google.android.location.data;

import com.google.gmm.common.io.protocol.ProtoBuf;

/**
 * Builds values of type V from their protos, as stored on disk.
 */
public interface ProtoFactory<V> {

  /** Returns an empty proto of the stored type, to parse a stored value into. */
  ProtoBuf newProto();

  /** Builds the value from its proto; a null proto gives null. */
  V create(ProtoBuf proto);
}

package com.google.android.location.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Reads and writes values of type T on a data stream. save and load must be symmetric.
 */
public interface Persistent<T> {

  /** Reads one value, in the format save writes. */
  T load(DataInput in) throws IOException;

  /** Writes one value. */
  void save(T value, DataOutput out) throws IOException;
}

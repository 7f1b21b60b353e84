// Stand-in for the outside ProtoBuf library's ProtoBuf (com.google.gmm.common.io.protocol), written
// for this project: a message that really encodes and decodes the protocol-buffer wire format.
// Values are kept per tag in Java form (Integer, Long, Boolean, Float, Double, String, byte[],
// ProtoBuf). Writing uses the ProtoBufType table when it declares the tag, otherwise the value's
// kind (int/long/bool varint, float fixed32, double fixed64, string/bytes/message length-delimited).
// Parsing is driven by the wire type and keeps undeclared tags; length-delimited values stay bytes
// until read as a string or a message (declared message fields are parsed at once).
package com.google.gmm.common.io.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class ProtoBuf {
  public static final Boolean TRUE = Boolean.TRUE;
  public static final Boolean FALSE = Boolean.FALSE;

  // Field type numbers from descriptor.proto (low byte of the type code minus 0x10).
  private static final int DOUBLE = 1, FLOAT = 2, INT64 = 3, FIXED64 = 6, FIXED32 = 7, STRING = 9,
      GROUP = 10, MESSAGE = 11, BYTES = 12, UINT32 = 13, SFIXED32 = 15, SFIXED64 = 16,
      SINT32 = 17, SINT64 = 18;

  private final ProtoBufType type;
  private final TreeMap<Integer, ArrayList<Object>> values = new TreeMap<Integer, ArrayList<Object>>();

  public ProtoBuf(ProtoBufType type) {
    this.type = type;
  }

  public void setInt(int tag, int value) { set(tag, value); }
  public void setLong(int tag, long value) { set(tag, value); }
  public void setBool(int tag, boolean value) { set(tag, value); }
  public void setFloat(int tag, float value) { set(tag, value); }
  /** A null value unsets the field. */
  public void setString(int tag, String value) { set(tag, value); }
  /** A null value unsets the field. */
  public void setProtoBuf(int tag, ProtoBuf value) { set(tag, value); }

  public void addInt(int tag, int value) { add(tag, value); }
  public void addString(int tag, String value) { add(tag, value); }
  public void addBytes(int tag, byte[] value) { add(tag, value); }
  public void addProtoBuf(int tag, ProtoBuf value) { add(tag, value); }

  public boolean has(int tag) {
    return getCount(tag) > 0;
  }

  public int getCount(int tag) {
    ArrayList<Object> list = values.get(tag);
    return list == null ? 0 : list.size();
  }

  /** Narrows long values (and Long defaults) to int. */
  public int getInt(int tag) {
    return (int) getLong(tag);
  }

  public long getLong(int tag) {
    Object v = getScalar(tag);
    if (v instanceof Boolean) {
      return ((Boolean) v) ? 1 : 0;
    }
    return v == null ? 0 : ((Number) v).longValue();
  }

  public boolean getBool(int tag) {
    Object v = getScalar(tag);
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    return v != null && ((Number) v).longValue() != 0;
  }

  public float getFloat(int tag) {
    Object v = getScalar(tag);
    return v == null ? 0f : ((Number) v).floatValue();
  }

  public String getString(int tag) {
    return has(tag) ? getString(tag, 0) : (String) (type == null ? null : type.getDefault(tag));
  }

  public String getString(int tag, int index) {
    Object v = get(tag, index);
    return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : (String) v;
  }

  /** Returns null when the field is absent. */
  public ProtoBuf getProtoBuf(int tag) {
    return getProtoBuf(tag, 0);
  }

  /** Returns null when there is no value at the index. */
  public ProtoBuf getProtoBuf(int tag, int index) {
    Object v = get(tag, index);
    if (v instanceof byte[]) {
      try {
        v = new ProtoBuf(type == null ? null : type.getNestedType(tag)).parse((byte[]) v);
      } catch (IOException e) {
        throw new IllegalArgumentException("Field " + tag + " is not a message", e);
      }
      values.get(tag).set(index, v);
    }
    return (ProtoBuf) v;
  }

  /** True when every required field of the table (and of the nested messages) is present. */
  public boolean isValid() {
    if (type != null) {
      for (Map.Entry<Integer, Integer> e : type.types.entrySet()) {
        if ((e.getValue() & ProtoBufType.REQUIRED) != 0 && !has(e.getKey())) {
          return false;
        }
      }
    }
    for (ArrayList<Object> list : values.values()) {
      for (Object v : list) {
        if (v instanceof ProtoBuf && !((ProtoBuf) v).isValid()) {
          return false;
        }
      }
    }
    return true;
  }

  /** Reads the stream to its end and adds the fields found to this message. */
  public ProtoBuf parse(InputStream is) throws IOException {
    return parse(is.readAllBytes());
  }

  public byte[] toByteArray() throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    outputTo(bos);
    return bos.toByteArray();
  }

  public void outputTo(OutputStream os) throws IOException {
    for (Map.Entry<Integer, ArrayList<Object>> e : values.entrySet()) {
      long tag = e.getKey();
      int declared = type == null ? 0 : type.getFieldType(e.getKey());
      for (Object v : e.getValue()) {
        int t = declared != 0 ? declared
            : v instanceof Float ? FLOAT
            : v instanceof Double ? DOUBLE
            : (v instanceof Number || v instanceof Boolean) ? INT64 : BYTES;
        long l = v instanceof Boolean ? (((Boolean) v) ? 1 : 0)
            : v instanceof Number ? ((Number) v).longValue() : 0;
        switch (t) {
          case DOUBLE:
            writeVarint(os, tag << 3 | 1);
            writeFixed(os, Double.doubleToRawLongBits(((Number) v).doubleValue()), 8);
            break;
          case FIXED64:
          case SFIXED64:
            writeVarint(os, tag << 3 | 1);
            writeFixed(os, l, 8);
            break;
          case FLOAT:
            writeVarint(os, tag << 3 | 5);
            writeFixed(os, Float.floatToRawIntBits(((Number) v).floatValue()), 4);
            break;
          case FIXED32:
          case SFIXED32:
            writeVarint(os, tag << 3 | 5);
            writeFixed(os, l, 4);
            break;
          case STRING:
          case GROUP: // written as an embedded message
          case MESSAGE:
          case BYTES:
            byte[] b = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8)
                : v instanceof ProtoBuf ? ((ProtoBuf) v).toByteArray() : (byte[]) v;
            writeVarint(os, tag << 3 | 2);
            writeVarint(os, b.length);
            os.write(b);
            break;
          default: // int32 (negatives sign-extended), int64, uint64, bool, enum, uint32, sint*
            writeVarint(os, tag << 3);
            writeVarint(os, t == SINT32 || t == SINT64 ? (l << 1) ^ (l >> 63)
                : t == UINT32 ? l & 0xFFFFFFFFL : l);
        }
      }
    }
  }

  private ProtoBuf parse(byte[] b) throws IOException {
    int[] p = {0};
    while (p[0] < b.length) {
      long key = readVarint(b, p);
      int tag = (int) (key >>> 3);
      if (tag <= 0) {
        throw new IOException("Invalid tag " + tag);
      }
      int declared = type == null ? 0 : type.getFieldType(tag);
      Object v;
      switch ((int) key & 7) {
        case 0:
          long l = readVarint(b, p);
          v = (declared == SINT32 || declared == SINT64) ? (l >>> 1) ^ -(l & 1) : l;
          break;
        case 1:
          long bits = readFixed(b, p, 8);
          v = (declared == 0 || declared == DOUBLE) ? (Object) Double.longBitsToDouble(bits)
              : (Object) bits;
          break;
        case 2:
          long len = readVarint(b, p);
          if (len < 0 || len > b.length - p[0]) {
            throw new IOException("Truncated message");
          }
          byte[] bytes = Arrays.copyOfRange(b, p[0], p[0] + (int) len);
          p[0] += len;
          v = declared == MESSAGE ? new ProtoBuf(type.getNestedType(tag)).parse(bytes) : bytes;
          break;
        case 5:
          int i = (int) readFixed(b, p, 4);
          v = (declared == 0 || declared == FLOAT) ? (Object) Float.intBitsToFloat(i)
              : declared == FIXED32 ? (Object) (i & 0xFFFFFFFFL) : (Object) (long) i;
          break;
        default:
          throw new IOException("Unsupported wire type " + (key & 7));
      }
      add(tag, v);
    }
    return this;
  }

  private Object get(int tag, int index) {
    ArrayList<Object> list = values.get(tag);
    return list == null || index >= list.size() ? null : list.get(index);
  }

  /** The first value, else the table's default (null if none). */
  private Object getScalar(int tag) {
    return has(tag) ? get(tag, 0) : type == null ? null : type.getDefault(tag);
  }

  private void set(int tag, Object value) {
    values.remove(tag);
    if (value != null) {
      add(tag, value);
    }
  }

  private void add(int tag, Object value) {
    ArrayList<Object> list = values.get(tag);
    if (list == null) {
      list = new ArrayList<Object>();
      values.put(tag, list);
    }
    list.add(value);
  }

  private static long readVarint(byte[] b, int[] p) throws IOException {
    long result = 0;
    for (int shift = 0; shift < 64; shift += 7) {
      if (p[0] >= b.length) {
        throw new IOException("Truncated varint");
      }
      int x = b[p[0]++];
      result |= (long) (x & 0x7F) << shift;
      if (x >= 0) {
        return result;
      }
    }
    throw new IOException("Malformed varint");
  }

  private static long readFixed(byte[] b, int[] p, int n) throws IOException {
    if (b.length - p[0] < n) {
      throw new IOException("Truncated fixed value");
    }
    long r = 0;
    for (int i = 0; i < n; i++) {
      r |= (long) (b[p[0]++] & 0xFF) << (8 * i);
    }
    return r;
  }

  private static void writeVarint(OutputStream os, long v) throws IOException {
    while ((v & ~0x7FL) != 0) {
      os.write((int) (v & 0x7F) | 0x80);
      v >>>= 7;
    }
    os.write((int) v);
  }

  private static void writeFixed(OutputStream os, long v, int n) throws IOException {
    for (int i = 0; i < n; i++) {
      os.write((int) (v >>> (8 * i)));
    }
  }
}

// Stand-in for the outside ProtoBuf library's ProtoBufType (com.google.gmm.common.io.protocol):
// a message-type table written for this project. Each element maps a tag to a type code and to a
// default value or, for message fields, the nested ProtoBufType.
// Type code = label | (0x10 + descriptor.proto type number); label 0x100 required, 0x200 optional,
// 0x400 repeated. E.g. 533 optional int32, 283 required message, 1051 repeated message.
package com.google.gmm.common.io.protocol;

import java.util.TreeMap;

public class ProtoBufType {
  static final int REQUIRED = 0x100;

  /** tag -> type code */
  final TreeMap<Integer, Integer> types = new TreeMap<Integer, Integer>();
  /** tag -> default value or nested ProtoBufType */
  private final TreeMap<Integer, Object> data = new TreeMap<Integer, Object>();

  public ProtoBufType() {
  }

  public ProtoBufType addElement(int typeCode, int tag, Object defaultOrNestedType) {
    types.put(tag, typeCode);
    data.put(tag, defaultOrNestedType);
    return this;
  }

  /** The descriptor.proto field type number for the tag, or 0 if the tag is not declared. */
  int getFieldType(int tag) {
    Integer code = types.get(tag);
    return code == null ? 0 : (code & 0xFF) - 0x10;
  }

  /** The default value, or null when none is declared (or the field is a message). */
  Object getDefault(int tag) {
    Object o = data.get(tag);
    return o instanceof ProtoBufType ? null : o;
  }

  /** The nested message type, or null when none is declared. */
  ProtoBufType getNestedType(int tag) {
    Object o = data.get(tag);
    return o instanceof ProtoBufType ? (ProtoBufType) o : null;
  }
}

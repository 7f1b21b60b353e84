/*
 * Defines protobuf-micro message classes: a request that carries a list of WLAN entries (each a
 * mac string) plus three optional scalar fields, and a response whose WLAN entries each carry a
 * mac, an optional nested WLANLocation record and an integer field number 21. Each class stores
 * one private value and one has-flag per field, emits bytes through writeTo, and predicts their
 * count through getSerializedSize. Parsing runs a mergeFrom loop that dispatches on the raw wire
 * tag and builds child messages as it meets them. Callers build messages with chained setters and
 * add methods; static parseFrom methods always start from a fresh instance.
 */
package com.apple.iphone.services;

import com.google.protobuf.micro.MessageMicro;

public final class Location {
  /**
   * Private so that Location is never instantiated; it only groups the nested message classes.
   */
  private Location() {}
  /**
   * Outgoing message: repeated RequestWLAN entries under field 2, two optional int32 fields (3, 4)
   * and an optional string (5). Every mutator returns this, so calls can be chained.
   */
  public static final class Request extends MessageMicro {
    /**
     * These numbers must match the literals used in writeTo, getSerializedSize and the mergeFrom
     * tags; changing one alone breaks the wire format.
     */
    public static final int WLAN_FIELD_NUMBER = 2;
    public static final int UNKNOWN3_FIELD_NUMBER = 3;
    public static final int UNKNOWN4_FIELD_NUMBER = 4;
    public static final int SOURCE_FIELD_NUMBER = 5;

    public Request() {}

    /**
     * Starts as the shared immutable empty list, so an unused instance allocates nothing; addWlan
     * swaps in a private ArrayList on the first add.
     */
    private java.util.List<com.apple.iphone.services.Location.RequestWLAN> wlan_ =
      java.util.Collections.emptyList();
    /**
     * Returns the internal list itself, not a copy. While it is empty it is the immutable
     * emptyList, so adding through it throws UnsupportedOperationException; use addWlan instead.
     */
    public java.util.List<com.apple.iphone.services.Location.RequestWLAN> getWlanList() {
      return wlan_;
    }
    public int getWlanCount() { return wlan_.size(); }
    public com.apple.iphone.services.Location.RequestWLAN getWlan(int index) {
      return wlan_.get(index);
    }
    /**
     * Replaces an element that already exists; valid indexes are 0 to getWlanCount()-1, so this
     * cannot grow the list. Null is rejected so that writeTo never meets a null element.
     */
    public com.apple.iphone.services.Location.Request setWlan(int index,
        com.apple.iphone.services.Location.RequestWLAN value) {
      if (value == null) {
        throw new NullPointerException();
      }
      wlan_.set(index, value);
      return this;
    }
    public com.apple.iphone.services.Location.Request addWlan(
        com.apple.iphone.services.Location.RequestWLAN value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // The first add replaces the shared empty list with a mutable one; after that the same
      // ArrayList keeps growing.
      if (wlan_.isEmpty()) {
        wlan_ = new java.util.ArrayList<com.apple.iphone.services.Location.RequestWLAN>();
      }
      wlan_.add(value);
      return this;
    }
    public com.apple.iphone.services.Location.Request clearWlan() {
      // Points back at the shared empty list instead of emptying the old one, so a list obtained
      // earlier from getWlanList is left untouched.
      wlan_ = java.util.Collections.emptyList();
      return this;
    }

    /**
     * Presence is tracked apart from the value, so an explicit 0 is still sent: setUnknown3(0)
     * makes writeTo emit tag 24 and then one zero byte.
     */
    private boolean hasUnknown3;
    private int unknown3_ = 0;
    public boolean hasUnknown3() { return hasUnknown3; }
    public int getUnknown3() { return unknown3_; }
    public com.apple.iphone.services.Location.Request setUnknown3(int value) {
      hasUnknown3 = true;
      unknown3_ = value;
      return this;
    }
    /**
     * Resets both the flag and the value, so the field is left out of writeTo and
     * getSerializedSize again.
     */
    public com.apple.iphone.services.Location.Request clearUnknown3() {
      hasUnknown3 = false;
      unknown3_ = 0;
      return this;
    }

    private boolean hasUnknown4;
    private int unknown4_ = 0;
    public boolean hasUnknown4() { return hasUnknown4; }
    public int getUnknown4() { return unknown4_; }
    public com.apple.iphone.services.Location.Request setUnknown4(int value) {
      hasUnknown4 = true;
      unknown4_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.Request clearUnknown4() {
      hasUnknown4 = false;
      unknown4_ = 0;
      return this;
    }

    private boolean hasSource;
    private String source_ = "";
    public boolean hasSource() { return hasSource; }
    public String getSource() { return source_; }
    public com.apple.iphone.services.Location.Request setSource(String value) {
      hasSource = true;
      source_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.Request clearSource() {
      hasSource = false;
      source_ = "";
      return this;
    }

    /**
     * Resets every field and marks the cached size as not yet computed, leaving the object equal
     * to a fresh one and ready for reuse.
     */
    public final com.apple.iphone.services.Location.Request clear() {
      clearWlan();
      clearUnknown3();
      clearUnknown4();
      clearSource();
      cachedSize = -1;
      return this;
    }

    /**
     * No field is required, so a message is always complete enough to serialize.
     */
    public final boolean isInitialized() {
      return true;
    }

    /**
     * Fields go out in ascending field-number order and only when present; getSerializedSize must
     * count exactly the same fields, or a length prefix written by an enclosing message would not
     * match these bytes.
     */
    public void writeTo(
        com.google.protobuf.micro.CodedOutputStreamMicro output)
        throws java.io.IOException {
      // Each entry is written as its own field-2 record; an empty list writes nothing.
      for (com.apple.iphone.services.Location.RequestWLAN element : getWlanList()) {
        output.writeMessage(2, element);
      }
      if (hasUnknown3()) {
        output.writeInt32(3, getUnknown3());
      }
      if (hasUnknown4()) {
        output.writeInt32(4, getUnknown4());
      }
      if (hasSource()) {
        output.writeString(5, getSource());
      }
    }

    /**
     * -1 means not computed yet; getSerializedSize stores its result here.
     */
    private int cachedSize = -1;
    /**
     * Computes the size only when nothing has been stored since construction or clear; otherwise
     * it returns the last stored result without recounting.
     */
    public int getCachedSize() {
      if (cachedSize < 0) getSerializedSize();
      return cachedSize;
    }

    /**
     * Adds up each present field's encoded size: a tag varint, plus a length prefix for strings
     * and messages. Example: setSource("abc") costs 1 tag byte + 1 length byte + 3 bytes = 5. A
     * negative int32 is sign-extended to 10 varint bytes, so setUnknown3(-1) costs 11.
     */
    public int getSerializedSize() {
      int size = 0;
      for (com.apple.iphone.services.Location.RequestWLAN element : getWlanList()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeMessageSize(2, element);
      }
      if (hasUnknown3()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt32Size(3, getUnknown3());
      }
      if (hasUnknown4()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt32Size(4, getUnknown4());
      }
      if (hasSource()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeStringSize(5, getSource());
      }
      cachedSize = size;
      return size;
    }

    public com.apple.iphone.services.Location.Request mergeFrom(
            com.google.protobuf.micro.CodedInputStreamMicro input)
            throws java.io.IOException {
      // Reads one tag per pass until the input ends or parseUnknownField stops the loop; earlier
      // field values are kept, so this merges into the message rather than replacing it.
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          // readTag yields 0 at the end of the input, which ends the message.
          case 0:
            return this;
          // Placing default first does not matter in a Java switch: every tag not listed below
          // goes to parseUnknownField, and parsing stops as soon as it returns false.
          default: {
            if (!parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Tag 18 is field 2 with wire type 2 (length-delimited): (2 << 3) | 2. Each occurrence
          // becomes a new RequestWLAN.
          case 18: {
            com.apple.iphone.services.Location.RequestWLAN value =
                new com.apple.iphone.services.Location.RequestWLAN();
            input.readMessage(value);
            // Repeated entries accumulate, so merging two inputs concatenates their WLAN lists.
            addWlan(value);
            break;
          }
          // Tag 24 = (3 << 3) | 0, a varint. For scalar fields a later occurrence overwrites an
          // earlier one.
          case 24: {
            setUnknown3(input.readInt32());
            break;
          }
          case 32: {
            setUnknown4(input.readInt32());
            break;
          }
          // Tag 42 = (5 << 3) | 2, a length-delimited string.
          case 42: {
            setSource(input.readString());
            break;
          }
        }
      }
    }

    /**
     * Delegates to the byte-array mergeFrom inherited from MessageMicro; the cast is needed
     * because that method returns the base type.
     */
    public static com.apple.iphone.services.Location.Request parseFrom(byte[] data)
        throws com.google.protobuf.micro.InvalidProtocolBufferMicroException {
      return (Request) new com.apple.iphone.services.Location.Request().mergeFrom(data);
    }

    /**
     * Reads from a stream the caller already holds; parsing stops at end of input or when
     * parseUnknownField returns false.
     */
    public static com.apple.iphone.services.Location.Request parseFrom(
            com.google.protobuf.micro.CodedInputStreamMicro input)
            throws java.io.IOException {
      return new com.apple.iphone.services.Location.Request().mergeFrom(input);
    }

  }

  /**
   * A single WLAN entry inside Request, with one optional string under field 1.
   */
  public static final class RequestWLAN extends MessageMicro {
    public static final int MAC_FIELD_NUMBER = 1;

    public RequestWLAN() {}

    private boolean hasMac;
    private String mac_ = "";
    public boolean hasMac() { return hasMac; }
    public String getMac() { return mac_; }
    /**
     * Marks the field present even for an empty string, so writeTo still emits tag 10 and a zero
     * length.
     */
    public com.apple.iphone.services.Location.RequestWLAN setMac(String value) {
      hasMac = true;
      mac_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.RequestWLAN clearMac() {
      hasMac = false;
      mac_ = "";
      return this;
    }

    /**
     * Clears the mac and forgets the cached size.
     */
    public final com.apple.iphone.services.Location.RequestWLAN clear() {
      clearMac();
      cachedSize = -1;
      return this;
    }

    public final boolean isInitialized() {
      return true;
    }

    public void writeTo(
        com.google.protobuf.micro.CodedOutputStreamMicro output)
        throws java.io.IOException {
      // With the mac absent this writes no bytes, so the entry is sent as an empty field-2 record
      // by its parent.
      if (hasMac()) {
        output.writeString(1, getMac());
      }
    }

    private int cachedSize = -1;
    public int getCachedSize() {
      if (cachedSize < 0) getSerializedSize();
      return cachedSize;
    }

    /**
     * Example: mac "ab" gives 1 tag byte + 1 length byte + 2 bytes = 4; with no mac the size is 0.
     */
    public int getSerializedSize() {
      int size = 0;
      if (hasMac()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeStringSize(1, getMac());
      }
      cachedSize = size;
      return size;
    }

    /**
     * Same loop shape as Request.mergeFrom; only tag 10 is recognised.
     */
    public com.apple.iphone.services.Location.RequestWLAN mergeFrom(
            com.google.protobuf.micro.CodedInputStreamMicro input)
            throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Tag 10 = (1 << 3) | 2; a repeated mac overwrites the earlier one.
          case 10: {
            setMac(input.readString());
            break;
          }
        }
      }
    }

    public static com.apple.iphone.services.Location.RequestWLAN parseFrom(byte[] data)
        throws com.google.protobuf.micro.InvalidProtocolBufferMicroException {
      // Cast needed because the inherited byte-array mergeFrom returns MessageMicro.
      return (RequestWLAN) new com.apple.iphone.services.Location.RequestWLAN().mergeFrom(data);
    }

    public static com.apple.iphone.services.Location.RequestWLAN parseFrom(
            com.google.protobuf.micro.CodedInputStreamMicro input)
            throws java.io.IOException {
      return new com.apple.iphone.services.Location.RequestWLAN().mergeFrom(input);
    }

  }

  /**
   * Incoming message: only repeated ResponseWLAN entries under field 2, managed the same way as
   * Request's list.
   */
  public static final class Response extends MessageMicro {
    public static final int WLAN_FIELD_NUMBER = 2;

    public Response() {}

    /**
     * Same shared immutable empty list as Request.wlan_; addWlan replaces it on the first add.
     */
    private java.util.List<com.apple.iphone.services.Location.ResponseWLAN> wlan_ =
      java.util.Collections.emptyList();
    public java.util.List<com.apple.iphone.services.Location.ResponseWLAN> getWlanList() {
      return wlan_;
    }
    public int getWlanCount() { return wlan_.size(); }
    public com.apple.iphone.services.Location.ResponseWLAN getWlan(int index) {
      return wlan_.get(index);
    }
    /**
     * Only replaces an existing index from 0 to getWlanCount()-1; nulls are rejected.
     */
    public com.apple.iphone.services.Location.Response setWlan(int index,
        com.apple.iphone.services.Location.ResponseWLAN value) {
      if (value == null) {
        throw new NullPointerException();
      }
      wlan_.set(index, value);
      return this;
    }
    public com.apple.iphone.services.Location.Response addWlan(
        com.apple.iphone.services.Location.ResponseWLAN value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // First add swaps the immutable empty list for a private ArrayList.
      if (wlan_.isEmpty()) {
        wlan_ = new java.util.ArrayList<com.apple.iphone.services.Location.ResponseWLAN>();
      }
      wlan_.add(value);
      return this;
    }
    public com.apple.iphone.services.Location.Response clearWlan() {
      wlan_ = java.util.Collections.emptyList();
      return this;
    }

    /**
     * Empties the list and sets the cached size back to not computed.
     */
    public final com.apple.iphone.services.Location.Response clear() {
      clearWlan();
      cachedSize = -1;
      return this;
    }

    public final boolean isInitialized() {
      return true;
    }

    public void writeTo(
        com.google.protobuf.micro.CodedOutputStreamMicro output)
        throws java.io.IOException {
      // Each entry becomes a separate field-2 record; an empty response has size 0 and writes
      // nothing.
      for (com.apple.iphone.services.Location.ResponseWLAN element : getWlanList()) {
        output.writeMessage(2, element);
      }
    }

    private int cachedSize = -1;
    public int getCachedSize() {
      if (cachedSize < 0) getSerializedSize();
      return cachedSize;
    }

    /**
     * Each entry costs its tag byte, a length varint and the entry's own serialized size.
     */
    public int getSerializedSize() {
      int size = 0;
      for (com.apple.iphone.services.Location.ResponseWLAN element : getWlanList()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeMessageSize(2, element);
      }
      cachedSize = size;
      return size;
    }

    /**
     * Entries are appended in the order they appear in the input, so index order follows the wire
     * order.
     */
    public com.apple.iphone.services.Location.Response mergeFrom(
            com.google.protobuf.micro.CodedInputStreamMicro input)
            throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Tag 18 = (2 << 3) | 2; the nested bytes are parsed into a fresh ResponseWLAN before it
          // is added.
          case 18: {
            com.apple.iphone.services.Location.ResponseWLAN value =
                new com.apple.iphone.services.Location.ResponseWLAN();
            input.readMessage(value);
            addWlan(value);
            break;
          }
        }
      }
    }

    public static com.apple.iphone.services.Location.Response parseFrom(byte[] data)
        throws com.google.protobuf.micro.InvalidProtocolBufferMicroException {
      // Cast needed because the inherited mergeFrom returns the base type.
      return (Response) new com.apple.iphone.services.Location.Response().mergeFrom(data);
    }

    public static com.apple.iphone.services.Location.Response parseFrom(
            com.google.protobuf.micro.CodedInputStreamMicro input)
            throws java.io.IOException {
      return new com.apple.iphone.services.Location.Response().mergeFrom(input);
    }

  }

  /**
   * One entry in a Response: optional mac string (1), optional nested WLANLocation (2) and
   * optional int32 (21).
   */
  public static final class ResponseWLAN extends MessageMicro {
    public static final int MAC_FIELD_NUMBER = 1;
    public static final int LOCATION_FIELD_NUMBER = 2;
    public static final int CHANNEL_FIELD_NUMBER = 21;

    public ResponseWLAN() {}

    private boolean hasMac;
    private String mac_ = "";
    public boolean hasMac() { return hasMac; }
    public String getMac() { return mac_; }
    public com.apple.iphone.services.Location.ResponseWLAN setMac(String value) {
      hasMac = true;
      mac_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.ResponseWLAN clearMac() {
      hasMac = false;
      mac_ = "";
      return this;
    }

    private boolean hasLocation;
    /**
     * Null until set; getLocation returns null when hasLocation is false, so callers should check
     * the flag first.
     */
    private com.apple.iphone.services.Location.WLANLocation location_ = null;
    public boolean hasLocation() { return hasLocation; }
    public com.apple.iphone.services.Location.WLANLocation getLocation() { return location_; }
    /**
     * Nulls are rejected so that a present flag always goes with a real object that writeTo can
     * serialize.
     */
    public com.apple.iphone.services.Location.ResponseWLAN setLocation(com.apple.iphone.services.Location.WLANLocation value) {
      if (value == null) {
        throw new NullPointerException();
      }
      hasLocation = true;
      location_ = value;
      return this;
    }
    /**
     * Drops the nested object as well as the flag.
     */
    public com.apple.iphone.services.Location.ResponseWLAN clearLocation() {
      hasLocation = false;
      location_ = null;
      return this;
    }

    private boolean hasChannel;
    private int channel_ = 0;
    public boolean hasChannel() { return hasChannel; }
    public int getChannel() { return channel_; }
    /**
     * Field 21 needs a two-byte tag, because 21 << 3 = 168 does not fit in one varint byte.
     */
    public com.apple.iphone.services.Location.ResponseWLAN setChannel(int value) {
      hasChannel = true;
      channel_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.ResponseWLAN clearChannel() {
      hasChannel = false;
      channel_ = 0;
      return this;
    }

    /**
     * Resets all three fields and the cached size.
     */
    public final com.apple.iphone.services.Location.ResponseWLAN clear() {
      clearMac();
      clearLocation();
      clearChannel();
      cachedSize = -1;
      return this;
    }

    public final boolean isInitialized() {
      return true;
    }

    public void writeTo(
        com.google.protobuf.micro.CodedOutputStreamMicro output)
        throws java.io.IOException {
      // Written in field order 1, 2, 21; absent fields produce no bytes.
      if (hasMac()) {
        output.writeString(1, getMac());
      }
      if (hasLocation()) {
        // The nested record is written with its length prefix, so the receiver reads exactly those
        // bytes back into a WLANLocation.
        output.writeMessage(2, getLocation());
      }
      if (hasChannel()) {
        output.writeInt32(21, getChannel());
      }
    }

    private int cachedSize = -1;
    public int getCachedSize() {
      if (cachedSize < 0) getSerializedSize();
      return cachedSize;
    }

    public int getSerializedSize() {
      int size = 0;
      if (hasMac()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeStringSize(1, getMac());
      }
      // Counts the tag, the length varint and the nested message's own size; this also refreshes
      // the nested message's cached size.
      if (hasLocation()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeMessageSize(2, getLocation());
      }
      // Example: setChannel(6) costs 2 tag bytes + 1 value byte = 3.
      if (hasChannel()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt32Size(21, getChannel());
      }
      cachedSize = size;
      return size;
    }

    /**
     * Recognises tags 10, 18 and 168; any other tag goes to parseUnknownField.
     */
    public com.apple.iphone.services.Location.ResponseWLAN mergeFrom(
            com.google.protobuf.micro.CodedInputStreamMicro input)
            throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          case 10: {
            setMac(input.readString());
            break;
          }
          // A new WLANLocation is built for every occurrence of field 2.
          case 18: {
            com.apple.iphone.services.Location.WLANLocation value =
                new com.apple.iphone.services.Location.WLANLocation();
            input.readMessage(value);
            // setLocation replaces any earlier location instead of merging into it, so when field
            // 2 repeats the last occurrence wins whole.
            setLocation(value);
            break;
          }
          // Tag 168 = (21 << 3) | 0, a varint.
          case 168: {
            setChannel(input.readInt32());
            break;
          }
        }
      }
    }

    public static com.apple.iphone.services.Location.ResponseWLAN parseFrom(byte[] data)
        throws com.google.protobuf.micro.InvalidProtocolBufferMicroException {
      return (ResponseWLAN) new com.apple.iphone.services.Location.ResponseWLAN().mergeFrom(data);
    }

    /**
     * Starts from a fresh instance, so no fields carry over from a previous parse.
     */
    public static com.apple.iphone.services.Location.ResponseWLAN parseFrom(
            com.google.protobuf.micro.CodedInputStreamMicro input)
            throws java.io.IOException {
      return new com.apple.iphone.services.Location.ResponseWLAN().mergeFrom(input);
    }

  }

  /**
   * Nested record held by ResponseWLAN: two int64 fields (1, 2) and six optional int32 fields (3
   * to 6, 11, 12), each with its own has-flag.
   */
  public static final class WLANLocation extends MessageMicro {
    public static final int LATITUDE_FIELD_NUMBER = 1;
    public static final int LONGITUDE_FIELD_NUMBER = 2;
    public static final int ACCURACY_FIELD_NUMBER = 3;
    public static final int ZEROFIELD4_FIELD_NUMBER = 4;
    public static final int ALTITUDE_FIELD_NUMBER = 5;
    public static final int ALTITUDEACCURACY_FIELD_NUMBER = 6;
    public static final int UNKNOWN11_FIELD_NUMBER = 11;
    public static final int UNKNOWN12_FIELD_NUMBER = 12;

    public WLANLocation() {}

    private boolean hasLatitude;
    /**
     * Held as long and encoded as int64 varints; negative values take 10 bytes on the wire.
     */
    private long latitude_ = 0L;
    public boolean hasLatitude() { return hasLatitude; }
    public long getLatitude() { return latitude_; }
    public com.apple.iphone.services.Location.WLANLocation setLatitude(long value) {
      hasLatitude = true;
      latitude_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.WLANLocation clearLatitude() {
      hasLatitude = false;
      latitude_ = 0L;
      return this;
    }

    private boolean hasLongitude;
    private long longitude_ = 0L;
    public boolean hasLongitude() { return hasLongitude; }
    public long getLongitude() { return longitude_; }
    public com.apple.iphone.services.Location.WLANLocation setLongitude(long value) {
      hasLongitude = true;
      longitude_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.WLANLocation clearLongitude() {
      hasLongitude = false;
      longitude_ = 0L;
      return this;
    }

    private boolean hasAccuracy;
    /**
     * Held as int; values are written as they stand, with no scaling or range check.
     */
    private int accuracy_ = 0;
    public boolean hasAccuracy() { return hasAccuracy; }
    public int getAccuracy() { return accuracy_; }
    public com.apple.iphone.services.Location.WLANLocation setAccuracy(int value) {
      hasAccuracy = true;
      accuracy_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.WLANLocation clearAccuracy() {
      hasAccuracy = false;
      accuracy_ = 0;
      return this;
    }

    private boolean hasZeroField4;
    private int zeroField4_ = 0;
    public boolean hasZeroField4() { return hasZeroField4; }
    public int getZeroField4() { return zeroField4_; }
    public com.apple.iphone.services.Location.WLANLocation setZeroField4(int value) {
      hasZeroField4 = true;
      zeroField4_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.WLANLocation clearZeroField4() {
      hasZeroField4 = false;
      zeroField4_ = 0;
      return this;
    }

    private boolean hasAltitude;
    private int altitude_ = 0;
    public boolean hasAltitude() { return hasAltitude; }
    public int getAltitude() { return altitude_; }
    public com.apple.iphone.services.Location.WLANLocation setAltitude(int value) {
      hasAltitude = true;
      altitude_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.WLANLocation clearAltitude() {
      hasAltitude = false;
      altitude_ = 0;
      return this;
    }

    private boolean hasAltitudeAccuracy;
    private int altitudeAccuracy_ = 0;
    public boolean hasAltitudeAccuracy() { return hasAltitudeAccuracy; }
    public int getAltitudeAccuracy() { return altitudeAccuracy_; }
    public com.apple.iphone.services.Location.WLANLocation setAltitudeAccuracy(int value) {
      hasAltitudeAccuracy = true;
      altitudeAccuracy_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.WLANLocation clearAltitudeAccuracy() {
      hasAltitudeAccuracy = false;
      altitudeAccuracy_ = 0;
      return this;
    }

    private boolean hasUnknown11;
    private int unknown11_ = 0;
    public boolean hasUnknown11() { return hasUnknown11; }
    public int getUnknown11() { return unknown11_; }
    public com.apple.iphone.services.Location.WLANLocation setUnknown11(int value) {
      hasUnknown11 = true;
      unknown11_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.WLANLocation clearUnknown11() {
      hasUnknown11 = false;
      unknown11_ = 0;
      return this;
    }

    private boolean hasUnknown12;
    private int unknown12_ = 0;
    public boolean hasUnknown12() { return hasUnknown12; }
    public int getUnknown12() { return unknown12_; }
    public com.apple.iphone.services.Location.WLANLocation setUnknown12(int value) {
      hasUnknown12 = true;
      unknown12_ = value;
      return this;
    }
    public com.apple.iphone.services.Location.WLANLocation clearUnknown12() {
      hasUnknown12 = false;
      unknown12_ = 0;
      return this;
    }

    /**
     * Resets all eight fields and the cached size, giving the same state as a new instance.
     */
    public final com.apple.iphone.services.Location.WLANLocation clear() {
      clearLatitude();
      clearLongitude();
      clearAccuracy();
      clearZeroField4();
      clearAltitude();
      clearAltitudeAccuracy();
      clearUnknown11();
      clearUnknown12();
      cachedSize = -1;
      return this;
    }

    public final boolean isInitialized() {
      return true;
    }

    public void writeTo(
        com.google.protobuf.micro.CodedOutputStreamMicro output)
        throws java.io.IOException {
      // Fields are written in ascending number order, skipping any not present.
      if (hasLatitude()) {
        output.writeInt64(1, getLatitude());
      }
      if (hasLongitude()) {
        output.writeInt64(2, getLongitude());
      }
      if (hasAccuracy()) {
        output.writeInt32(3, getAccuracy());
      }
      if (hasZeroField4()) {
        output.writeInt32(4, getZeroField4());
      }
      if (hasAltitude()) {
        output.writeInt32(5, getAltitude());
      }
      if (hasAltitudeAccuracy()) {
        output.writeInt32(6, getAltitudeAccuracy());
      }
      if (hasUnknown11()) {
        output.writeInt32(11, getUnknown11());
      }
      if (hasUnknown12()) {
        output.writeInt32(12, getUnknown12());
      }
    }

    private int cachedSize = -1;
    public int getCachedSize() {
      if (cachedSize < 0) getSerializedSize();
      return cachedSize;
    }

    /**
     * Example: latitude 1 and accuracy 5 give (1 + 1) + (1 + 1) = 4 bytes; a negative latitude
     * alone costs 1 + 10 = 11.
     */
    public int getSerializedSize() {
      int size = 0;
      if (hasLatitude()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt64Size(1, getLatitude());
      }
      if (hasLongitude()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt64Size(2, getLongitude());
      }
      if (hasAccuracy()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt32Size(3, getAccuracy());
      }
      if (hasZeroField4()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt32Size(4, getZeroField4());
      }
      if (hasAltitude()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt32Size(5, getAltitude());
      }
      if (hasAltitudeAccuracy()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt32Size(6, getAltitudeAccuracy());
      }
      if (hasUnknown11()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt32Size(11, getUnknown11());
      }
      if (hasUnknown12()) {
        size += com.google.protobuf.micro.CodedOutputStreamMicro
          .computeInt32Size(12, getUnknown12());
      }
      cachedSize = size;
      return size;
    }

    public com.apple.iphone.services.Location.WLANLocation mergeFrom(
            com.google.protobuf.micro.CodedInputStreamMicro input)
            throws java.io.IOException {
      while (true) {
        int tag = input.readTag();
        switch (tag) {
          case 0:
            return this;
          default: {
            if (!parseUnknownField(input, tag)) {
              return this;
            }
            break;
          }
          // Tag 8 = (1 << 3) | 0; tags 16 to 48 below follow the same pattern for fields 2 to 6.
          case 8: {
            setLatitude(input.readInt64());
            break;
          }
          case 16: {
            setLongitude(input.readInt64());
            break;
          }
          case 24: {
            setAccuracy(input.readInt32());
            break;
          }
          case 32: {
            setZeroField4(input.readInt32());
            break;
          }
          case 40: {
            setAltitude(input.readInt32());
            break;
          }
          case 48: {
            setAltitudeAccuracy(input.readInt32());
            break;
          }
          // Tag 88 = (11 << 3) | 0, still a one-byte tag because 88 is below 128.
          case 88: {
            setUnknown11(input.readInt32());
            break;
          }
          // Tag 96 = (12 << 3) | 0.
          case 96: {
            setUnknown12(input.readInt32());
            break;
          }
        }
      }
    }

    public static com.apple.iphone.services.Location.WLANLocation parseFrom(byte[] data)
        throws com.google.protobuf.micro.InvalidProtocolBufferMicroException {
      // Cast needed because the inherited byte-array mergeFrom returns MessageMicro.
      return (WLANLocation) new com.apple.iphone.services.Location.WLANLocation().mergeFrom(data);
    }

    /**
     * Parses into a new instance, reading until the input ends or parseUnknownField returns false.
     */
    public static com.apple.iphone.services.Location.WLANLocation parseFrom(
            com.google.protobuf.micro.CodedInputStreamMicro input)
            throws java.io.IOException {
      return new com.apple.iphone.services.Location.WLANLocation().mergeFrom(input);
    }

  }
}

package com.google.android.location.cache;

import com.google.android.location.data.TemporalObject;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;
import com.google.gmm.common.io.protocol.ProtoBufType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Helper functions to save and restore cache contents in/from a proto.
 */
public class TemporalLRUCacheSavers {

  /**
   * Creates a saver and loader for {@link TemporalLRUCache}.
   */
  private abstract static class BaseTemporalLRUCacheSaver<K, V>
      implements TemporalLRUCacheSaver<K, V> {
    /**
     * Stream layout written by save and expected by load: one version byte, then the cache proto
     * holding one repeated entry per cache item under entryTag.
     */
    private final int version;
    private final ProtoBufType cacheType;
    private final ProtoBufType entryType;
    private final int entryTag;
    private final int creationTimeTag;
    private final int lastUsedTimeTag;

    /**
     * The {@code entryType} is the proto used to store cache entries.
     *
     * <p>See the documentation on {@link #save} and {@link #load} for how they use the various
     * tags.
     */
    protected BaseTemporalLRUCacheSaver(int version, ProtoBufType cacheType,
        ProtoBufType entryType, int entryTag, int creationTimeTag, int lastUsedTimeTag) {
      this.version = version;
      this.cacheType = cacheType;
      this.entryType = entryType;
      this.entryTag = entryTag;
      this.creationTimeTag = creationTimeTag;
      this.lastUsedTimeTag = lastUsedTimeTag;
    }

    /**
     * Appends the contents of {@code cache} to {@code os}.
     */
    @Override
    public void save(TemporalLRUCache<K, V> cache, OutputStream os) throws IOException {
      ProtoBuf proto = createProto(cache);
      // OutputStream.write(int) keeps only the low 8 bits, so a version above 255 would be written
      // truncated and never match on load.
      os.write(version);
      proto.outputTo(os);
    }

    /**
     * Builds one entry per cache item in entrySet order; an empty cache yields a proto with no
     * entries.
     */
    private ProtoBuf createProto(TemporalLRUCache<K, V> cache) {
      ProtoBuf proto = new ProtoBuf(cacheType);
      for (Map.Entry<K, TemporalObject<V>> entry : cache.entrySet()) {
        K key = entry.getKey();
        TemporalObject<V> temporalValue = entry.getValue();

        // Store each entry in one repeated field of the proto.
        ProtoBuf protoEntry = new ProtoBuf(entryType);
        // Don't touch the stored entry when saving.
        writeKeyAndValueToProtoEntry(protoEntry, key, temporalValue.getWithoutUpdatingLastUsedTime());
        // Timestamps are copied as they are, so load restores both age and recency unchanged.
        protoEntry.setLong(creationTimeTag,
            temporalValue.getCreationTimeInMillisSinceEpoch());
        protoEntry.setLong(lastUsedTimeTag,
            temporalValue.getLastUsedTimeInMillisSinceEpoch());
        proto.addProtoBuf(entryTag, protoEntry);
      }
      return proto;
    }

    /**
     * Loads the contents from {@code is} to {@code cache}.
     */
    @Override
    public void load(TemporalLRUCache<K, V> cache, InputStream is) throws IOException {
      // read returns -1 on an empty or exhausted stream, which never equals the version and so
      // fails here. Only this byte guards the format: changed tags or key types under the same
      // version are not detected.
      int readVersion = is.read();
      if (readVersion != version) {
        throw new IOException("Version mismatch while reading LRU cache file "
            + "(expected " + version + ", but " + readVersion);
      }
      ProtoBuf proto = new ProtoBuf(cacheType);
      proto.parse(is);
      // Failing either check throws before any entry is put into the cache.
      if (!proto.isValid()) {
        throw new IOException("Corrupted LRU cache file: proto not valid");
      }
      int numEntries = proto.getCount(entryTag);
      for (int i = 0; i < numEntries; i++) {
        ProtoBuf protoEntry = proto.getProtoBuf(entryTag, i);
        final K key = loadKeyFromProtoEntry(protoEntry);
        V value = loadValueFromProtoEntry(protoEntry);

        long creationTime = protoEntry.getLong(creationTimeTag);
        long lastUsedTime = protoEntry.getLong(lastUsedTimeTag);
        // The saved last-used time is applied after construction, so the restored object carries
        // it rather than the constructor's value.
        TemporalObject<V> temporalValue = new TemporalObject<V>(value, creationTime);
        temporalValue.updateLastUsedTime(lastUsedTime);
        // Entries are put in the order they were saved.
        cache.put(key, temporalValue);
      }
    }

    /**
     * Subclasses choose the key and value tags inside the entry proto; they must differ from
     * creationTimeTag and lastUsedTimeTag.
     */
    protected abstract K loadKeyFromProtoEntry(ProtoBuf protoEntry);

    protected abstract V loadValueFromProtoEntry(ProtoBuf protoEntry);

    protected abstract void writeKeyAndValueToProtoEntry(ProtoBuf protoEntry, K key, V value);
  }

  /**
   * This returns a saver that can be used to save and load a
   * {@code TemporalLRUCache<Long, String>}.
   */
  public static final TemporalLRUCacheSaver<Long, String> LONG_TO_STRING_SAVER =
      createLongToStringSaver();

  private static TemporalLRUCacheSaver<Long, String> createLongToStringSaver() {
    // Entry layout: key at tag 1, value at 2, creation time at 3, last-used time at 4; the
    // hard-coded 1 and 2 below must stay clear of 3 and 4.
    final int longToStringCacheEntryTagNumber = 1;
    final int creationTimeTagNumber = 3;
    final int lastUsedTimeTagNumber = 4;
    final int version = 1;
    return new BaseTemporalLRUCacheSaver<Long, String>(
        version,
        LocserverMessageTypes.NLP_TEMPORAL_LONG_TO_STRING_CACHE,
        LocserverMessageTypes.NLP_TEMPORAL_LONG_TO_STRING_ENTRY,
        longToStringCacheEntryTagNumber,
        creationTimeTagNumber,
        lastUsedTimeTagNumber) {

          @Override
          protected Long loadKeyFromProtoEntry(ProtoBuf protoEntry) {
            return protoEntry.getLong(1);
          }

          @Override
          protected String loadValueFromProtoEntry(ProtoBuf protoEntry) {
            return protoEntry.getString(2);
          }

          @Override
          protected void writeKeyAndValueToProtoEntry(
              ProtoBuf protoEntry, Long key, String value) {
            protoEntry.setLong(1, key);
            protoEntry.setString(2, value);
          }
        };
  }

  /**
   * This returns a saver that can be used to save and load a
   * {@code TemporalLRUCache<String, String>}.
   */
  public static final TemporalLRUCacheSaver<String, String> STRING_TO_STRING_SAVER =
      createStringToStringSaver();

  private static TemporalLRUCacheSaver<String, String> createStringToStringSaver() {
    // Same tag layout and version as the long-keyed saver; only the key is stored as a string.
    final int entryTag = 1;
    final int creationTimeTag = 3;
    final int lastUsedTimeTag = 4;
    final int version = 1;
    return new BaseTemporalLRUCacheSaver<String, String>(
        version,
        LocserverMessageTypes.NLP_TEMPORAL_STRING_TO_STRING_CACHE,
        LocserverMessageTypes.NLP_TEMPORAL_STRING_TO_STRING_ENTRY,
        entryTag,
        creationTimeTag,
        lastUsedTimeTag) {

          @Override
          protected String loadKeyFromProtoEntry(ProtoBuf protoEntry) {
            return protoEntry.getString(1);
          }

          @Override
          protected String loadValueFromProtoEntry(ProtoBuf protoEntry) {
            return protoEntry.getString(2);
          }

          @Override
          protected void writeKeyAndValueToProtoEntry(
              ProtoBuf protoEntry, String key, String value) {
            protoEntry.setString(1, key);
            protoEntry.setString(2, value);
          }
        };
  }

  /**
   * Defines the save and load method *between* {@link TemporalLRUCache} and its
   * serialized representation.
   */
  public interface TemporalLRUCacheSaver<K, V> {

    /**
     * Appends the contents of {@code cache} to {@code os}.
     */
    void save(TemporalLRUCache<K, V> cache, OutputStream os) throws IOException;

    /**
     * Loads the contents from {@code is} to {@code cache}.
     */
    void load(TemporalLRUCache<K, V> cache, InputStream is) throws IOException;
  }
}

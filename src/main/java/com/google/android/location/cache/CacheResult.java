/*
 * Holds one cached position together with the server database version it came from, its reading
 * time and its last-seen time. The constructors and setGlsResult reject a null position, so
 * getPosition and toString can rely on it. load and save share a fixed binary layout: last-seen
 * time, reading time, version, then the position through the given Persistent.
 */
package com.google.android.location.cache;

import com.google.android.location.data.Persistent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class CacheResult<T> {
    private int databaseVersion = -1;
    private T position;
    /**
     * Both times hold whatever clock values callers pass in; nothing here converts or compares
     * them.
     */
    private long readingTime;
    private long lastSeenTime;

    CacheResult(int databaseVersion, T position, long readingTime, long lastSeenTime) {
        if (position == null) {
            throw new IllegalArgumentException("Position many not be null.");
        }
        this.position = position;
        this.databaseVersion = databaseVersion;
        this.readingTime = readingTime;
        this.lastSeenTime = lastSeenTime;
    }

    /**
     * Uses one time for both the reading time and the last-seen time.
     */
    CacheResult(int databaseVersion, T position, long time) {
        this(databaseVersion, position, time, time);
    }

    public long getReadingTime() {
        return this.readingTime;
    }

    public long getLastSeenTime() {
        return this.lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public void setReadingTime(long readingTime) {
        this.readingTime = readingTime;
    }

    /**
     * Replaces position, version and reading time with a new server answer but leaves lastSeenTime
     * unchanged.
     */
    void setGlsResult(int databaseVersion, T position, long readingTime) {
        if (position == null) {
            throw new RuntimeException("Position may not be null.");
        }
        this.readingTime = readingTime;
        this.position = position;
        this.databaseVersion = databaseVersion;
    }

    public int getDatabaseVersion() {
        return this.databaseVersion;
    }

    public T getPosition() {
        return this.position;
    }

    /** True when a server result is held, which the constructor always requires. */
    public boolean hasGlsResult() {
        return this.position != null;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CacheResult [");
        builder.append(this.position.toString());
        builder.append(" databaseVersion=");
        builder.append(this.databaseVersion);
        builder.append(" readingTime=");
        builder.append(this.readingTime);
        builder.append(" lastSeenTime=");
        builder.append(this.lastSeenTime);
        builder.append(']');
        return builder.toString();
    }

    /**
     * Reads in exactly the order save writes, and the saver reads the position last; any change to
     * one method must be mirrored in the other.
     */
    public static <P> CacheResult<P> load(DataInput dataIn, Persistent<P> saver) throws IOException {
        long lastSeenTime = dataIn.readLong();
        long readingTime = dataIn.readLong();
        int databaseVersion = dataIn.readInt();
        CacheResult<P> result = new CacheResult<>(databaseVersion, saver.load(dataIn), readingTime, lastSeenTime);
        result.lastSeenTime = lastSeenTime;
        return result;
    }

    /**
     * Writes 8 + 8 + 4 bytes of header before the saver's position bytes.
     */
    public static <P> void save(CacheResult<P> result, DataOutput dataOut, Persistent<P> saver) throws IOException {
        dataOut.writeLong(result.lastSeenTime);
        dataOut.writeLong(result.readingTime);
        dataOut.writeInt(result.databaseVersion);
        saver.save(result.position, dataOut);
    }
}

/*
 * Holds the wifi and cell database versions and a cache refill limit sent by the server, with the
 * epoch time they arrived, and persists them in a small fixed-layout binary file. load restores
 * them at startup and setParameters replaces them from a server buffer; both change the fields
 * under this object's lock and then notify the listener outside it. isDefault treats the values as
 * stale twelve hours after they were set, while the getters keep returning whatever was last
 * stored.
 */
package com.google.android.location.os;

import com.google.android.location.utils.OnChangeListener;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The NLP parameters last sent by the server (an NLP_PARAMETERS buffer: 1 wifi database version,
 * 2 cell database version, 3 max cache refill entries), kept in a file under
 * {@link FileSystem#nlpParamsStateDir()}. Defaults stand until the server has sent them.
 */
public class NlpParametersState {

  private static final String TAG = "NlpParametersState";
  private static final String FILE_NAME = "nlp_params";
  /**
   * Written first in the file; load keeps the defaults and skips the listener when the file holds
   * any other value.
   */
  private static final int FILE_VERSION = 1;

  /**
   * Parameters older than this count as expired. It is shorter than the cache refresh interval,
   * so each refresh first fetches the current database versions.
   */
  static final long EXPIRY_MILLIS = 12 * 60 * 60 * 1000L;

  static final int DEFAULT_WIFI_DATABASE_VERSION = 0;
  static final int DEFAULT_CELL_DATABASE_VERSION = 0;
  static final int DEFAULT_MAX_CACHE_REFILL_ENTRIES = 100;

  private final Clock clock;
  private final FileSystem fileSystem;
  private final OnChangeListener<NlpParametersState> listener;

  private int wifiDatabaseVersion = DEFAULT_WIFI_DATABASE_VERSION;
  private int cellDatabaseVersion = DEFAULT_CELL_DATABASE_VERSION;
  private int maxCacheRefillEntries = DEFAULT_MAX_CACHE_REFILL_ENTRIES;
  /** Epoch millis when the parameters were received; -1 while never set. */
  private long setTimeMillisSinceEpoch = -1;

  public NlpParametersState(Clock clock, FileSystem fileSystem,
      OnChangeListener<NlpParametersState> listener) {
    this.clock = clock;
    this.fileSystem = fileSystem;
    this.listener = listener;
  }

  /**
   * Reads the saved parameters and tells the listener. A missing or unreadable file leaves the
   * defaults.
   */
  public void load() {
    synchronized (this) {
      DataInputStream in = null;
      try {
        in = new DataInputStream(new FileInputStream(getFile()));
        if (in.readInt() != FILE_VERSION) {
          return;
        }
        // The fields are assigned only after all four values are read, so a file cut short throws
        // before anything changes and the previous values stay.
        long setTime = in.readLong();
        int wifi = in.readInt();
        int cell = in.readInt();
        int maxRefill = in.readInt();
        setTimeMillisSinceEpoch = setTime;
        wifiDatabaseVersion = wifi;
        cellDatabaseVersion = cell;
        maxCacheRefillEntries = maxRefill;
      } catch (IOException e) {
        Logger.d(TAG, "No saved NLP parameters: " + e);
        // Returning here, like the version mismatch above, skips the listener, so it is told only
        // after a successful load.
        return;
      } finally {
        close(in);
      }
    }
    // Called after the lock is released, so the listener runs without holding this object's
    // monitor.
    listener.onChange(this);
  }

  /** Takes the parameters from an NLP_PARAMETERS buffer, saves them and tells the listener. */
  public void setParameters(ProtoBuf params) {
    synchronized (this) {
      // Absent fields reset to the defaults rather than keeping older values: a buffer carrying
      // only field 1 leaves the cell version at 0 and the refill limit at 100.
      wifiDatabaseVersion = params.has(1) ? params.getInt(1) : DEFAULT_WIFI_DATABASE_VERSION;
      cellDatabaseVersion = params.has(2) ? params.getInt(2) : DEFAULT_CELL_DATABASE_VERSION;
      maxCacheRefillEntries = params.has(3) ? params.getInt(3) : DEFAULT_MAX_CACHE_REFILL_ENTRIES;
      setTimeMillisSinceEpoch = clock.millisSinceEpoch();
      // Saved while still locked so the file matches the fields; a save failure is only logged,
      // and the new values and the listener call still take effect.
      save();
    }
    listener.onChange(this);
  }

  /** True while the parameters were never received or have expired. */
  public synchronized boolean isDefault() {
    // Example: values set at epoch time T stay current until T plus 12 hours, when the difference
    // reaches EXPIRY_MILLIS and they count as default; if the system clock moves back before T,
    // the difference is negative and they stay current.
    return setTimeMillisSinceEpoch == -1
        || clock.millisSinceEpoch() - setTimeMillisSinceEpoch >= EXPIRY_MILLIS;
  }

  public synchronized int getWifiDatabaseVersion() {
    return wifiDatabaseVersion;
  }

  public synchronized int getCellDatabaseVersion() {
    return cellDatabaseVersion;
  }

  public synchronized int getMaxCacheRefillEntries() {
    return maxCacheRefillEntries;
  }

  private File getFile() {
    return new File(fileSystem.nlpParamsStateDir(), FILE_NAME);
  }

  private void save() {
    File file = getFile();
    DataOutputStream out = null;
    try {
      file.createNewFile();
      fileSystem.makeFilePrivate(file);
      out = new DataOutputStream(new FileOutputStream(file));
      // Layout: int version, long set time, then three ints, 24 bytes in the order load reads them
      // back.
      out.writeInt(FILE_VERSION);
      out.writeLong(setTimeMillisSinceEpoch);
      out.writeInt(wifiDatabaseVersion);
      out.writeInt(cellDatabaseVersion);
      out.writeInt(maxCacheRefillEntries);
    } catch (IOException e) {
      Logger.w(TAG, "Unable to save NLP parameters: " + e);
    } finally {
      close(out);
    }
  }

  private static void close(java.io.Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        Logger.w(TAG, "Unable to close NLP parameters file: " + e);
      }
    }
  }
}

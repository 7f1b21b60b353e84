package com.google.android.location.cache;

import com.google.android.location.data.LocatorResult;
import com.google.android.location.data.Persistent;
import com.google.android.location.data.Position;
import com.google.android.location.data.WifiApPosition;
import com.google.android.location.data.WifiUtils;
import com.google.android.location.os.NlpParametersState;
import com.google.android.location.os.Os;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Maintains downloaded cache state and last known values to allow
 * the client to operate in the offline regime.
 *
 */
public class PersistentState {

  private static final String TAG = "NetworkLocation.PersistentState";

  private static final int AES_BLOCK_SIZE = 16;
  private static final int ORIGINAL_VERSION = 4;
  private static final int ENCRYPTION_VERSION = 5;
  private static final int CURRENT_VERSION = ENCRYPTION_VERSION;

  
  public static final LocatorResult INVALID_RESULT = new LocatorResult(
      null,  LocatorResult.ResultStatus.NO_LOCATION, 0);
  
  public static final Persistent<String> STRING_SAVER = new Persistent<String>() {

    @Override
    public String load(DataInput in) throws IOException {
      return in.readUTF();
    }

    @Override
    public void save(String value, DataOutput out) throws IOException {
      out.writeUTF(value);
    }
  };
  
  public static final Persistent<Long> LONG_SAVER = new Persistent<Long>() {

    @Override
    public Long load(DataInput in) throws IOException {
      return in.readLong();
    }

    @Override
    public void save(Long value, DataOutput out) throws IOException {
      out.writeLong(value);
    }
  };
  
  public static final Persistent<CacheResult<Position>> POSITION_SAVER
    = new Persistent<CacheResult<Position>> () {
    
    @Override
    public CacheResult<Position> load(DataInput in) throws IOException {
      return CacheResult.load(in, Position.SAVER);
    }

    @Override
    public void save(CacheResult<Position> r, DataOutput out) throws IOException {
      CacheResult.save(r, out, Position.SAVER);
    }
  };

  public static final Persistent<CacheResult<WifiApPosition>> WIFI_AP_POSITION_SAVER
    = new Persistent<CacheResult<WifiApPosition>> () {
    
    @Override
    public CacheResult<WifiApPosition> load(DataInput in) throws IOException {
      return CacheResult.load(in, WifiApPosition.WIFI_AP_SAVER);
    }

    @Override
    public void save(CacheResult<WifiApPosition> r, DataOutput out) throws IOException {
      CacheResult.save(r, out, WifiApPosition.WIFI_AP_SAVER);
    }
  };
  
  /**
   * Cell (Global Cell ID) lookup results.
   */
  public final TemporalCache<String, Position> cellCache
      = new TemporalCache<String, Position>(50, STRING_SAVER, POSITION_SAVER);

  /**
   * WiFi lookup results.
   */
  public final TemporalCache<Long, WifiApPosition> wifiCache
      = new TemporalCache<Long, WifiApPosition>(400, LONG_SAVER, WIFI_AP_POSITION_SAVER);

  /**
   * Last known location to return to the client when offline.
   */
  public LocatorResult lastKnown = INVALID_RESULT;

  private final NlpParametersState nlpParameters;

  /**
   * Boot-clock time of the last cache refresh, and whether it succeeded. Kept in memory only.
   */
  private long cacheRefreshMillisSinceBoot;
  private boolean lastRefreshIsSuccess = true;

  /**
   * @param nlpParameters gives the database versions stored with the cache entries
   * @param millisSinceBoot the time the refresh bookkeeping starts from
   */
  public PersistentState(NlpParametersState nlpParameters, long millisSinceBoot) {
    this.nlpParameters = nlpParameters;
    this.cacheRefreshMillisSinceBoot = millisSinceBoot;
  }

  public TemporalCache<String, Position> getCellCache() {
    return cellCache;
  }

  public TemporalCache<Long, WifiApPosition> getWifiCache() {
    return wifiCache;
  }

  public long getCacheRefreshMillisSinceBoot() {
    return cacheRefreshMillisSinceBoot;
  }

  public boolean getLastRefreshIsSuccess() {
    return lastRefreshIsSuccess;
  }

  public void setCacheRefreshMillisSinceBoot(long millisSinceBoot, boolean isSuccess) {
    cacheRefreshMillisSinceBoot = millisSinceBoot;
    lastRefreshIsSuccess = isSuccess;
  }

  /**
   * Discard cache entries that are too old.
   *
   * @param nowMillisSinceEpoch current time in milliseconds since the epoch
   */
  public void discardOldCacheEntries(long nowMillisSinceEpoch) {
    // The spans are int products that fit (largest is 604,800,000 ms); a span past about 24.8 days
    // would overflow before widening to long.
    long twelveHoursAgo = nowMillisSinceEpoch - 12 * 60 * 60 * 1000;
    long oneWeekAgo = nowMillisSinceEpoch - 7  * 24 * 60 * 60 * 1000;
    // Cells use 12 hours and one week as the two cutoffs; WiFi keeps the one-week cutoff but
    // replaces 12 hours with 2 days.
    cellCache.discardOldEntries(twelveHoursAgo, oneWeekAgo);
    // Discard WiFi entries after 2 days.
    long twoDaysAgo = nowMillisSinceEpoch - 2 * 24 * 60 * 60 * 1000;
    wifiCache.discardOldEntries(twoDaysAgo, oneWeekAgo);
  }

  /**
   * Restores state from disk.
   *
   * <p> The location-reports time is read from disk and adjusted based on the assumption that time
   * spent during phone reboots is negligible and thus, we can treat each reboot as instantaneous.
   *
   * @param stream Where the state is loaded from
   * @param key AES encryption key used for the system cache
   * @param timeAtStart Boot time of the current session
   * @param sinceBootMillis time since device boot
   */
  public void load(InputStream stream, SecretKey key, long timeAtStart, long sinceBootMillis)
      throws IOException {
    try {
      DataInputStream headerStream = new DataInputStream(stream);
      // The version short is always written unencrypted, so it can be read before deciding whether
      // to decrypt the rest.
      int version = headerStream.readUnsignedShort();
      
      DataInput in;
      // Version 5 follows the short with a 16-byte IV and then ciphertext; version 4 has plain
      // data straight after the short.
      if (version == ENCRYPTION_VERSION) {
        in = decryptInput(stream, key);
      } else if (version == ORIGINAL_VERSION) {
        // Legacy saves aren't encrypted.
        in = headerStream;
      } else {
        // Unsupported version: start with an empty state.
        clear();
        return;
      }
      
      
      // Field order must match save(): flag, then time and result when the flag is set, then the
      // cell cache, then the WiFi cache.
      boolean validLastKnown = in.readBoolean();
      if (validLastKnown) {
        long timeAtSave = in.readLong();
        lastKnown = LocatorResult.SAVER.load(in);
        // Augment the reports time by the assumption that time spent during reboots is negligible.
        long adjustedReportTime = lastKnown.reportTime + timeAtSave - timeAtStart;
        // Capped at sinceBootMillis so the report time is never later than now.
        long reportTime = Math.min(sinceBootMillis, adjustedReportTime);
        lastKnown = new LocatorResult(lastKnown.position, lastKnown.status, reportTime);
      }
      cellCache.load(in);
      wifiCache.load(in);
    } catch (IOException ex) {
      // A failed read leaves nothing half-loaded; the caller still gets the exception, unlike the
      // unsupported-version path, which returns normally.
      clear();
      throw ex;
    }
  }

  /**
   * Restores state from the file nlp_state in the os's persistent state dir. A missing or
   * unreadable file leaves the state empty.
   */
  public void load(Os os) {
    File file = new File(os.persistentStateDir(), "nlp_state");
    InputStream in = null;
    try {
      in = new FileInputStream(file);
      load(in, os.getEncryptionKey(), os.bootTime(), os.millisSinceBoot());
    } catch (FileNotFoundException ex) {
      Logger.d(TAG, "no state file to load");
    } catch (IOException ex) {
      Logger.e(TAG, "failed to load state", ex);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ex) {
          // Already read.
        }
      }
    }
  }

  /**
   * Saves state, encrypted, to the file nlp_state in the os's persistent state dir. A file that
   * fails to be written is deleted.
   */
  public void save(Os os) {
    SecretKey key;
    try {
      key = os.getEncryptionKey();
    } catch (IOException ex) {
      Logger.e(TAG, "no key to save state", ex);
      return;
    }
    File file = new File(os.persistentStateDir(), "nlp_state");
    try {
      file.createNewFile();
      os.makeFilePrivate(file);
      OutputStream out = new FileOutputStream(file);
      try {
        save(out, key, os.bootTime());
      } finally {
        out.close();
      }
    } catch (IOException ex) {
      Logger.e(TAG, "failed to save state", ex);
      file.delete();
    }
  }

  /**
   * Creates an aes decrypted {@link DataInput}, with the provided stream and key.
   */
  private DataInput decryptInput(InputStream stream, SecretKey key) throws IOException {
    // Reads the IV that encryptOutput wrote right after the version short; this must stay the
    // first read after the header.
    byte[] ivBytes = new byte[AES_BLOCK_SIZE];
    stream.read(ivBytes);
    
    Cipher cipher;
    try {
      IvParameterSpec spec = new IvParameterSpec(ivBytes);
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, key, spec);
    } catch (GeneralSecurityException ex) {
      Logger.e(TAG, "failed to create decrypt cipher", ex);
      throw new IOException(ex);
    }

    return new DataInputStream(new CipherInputStream(stream, cipher));
  }
  
  private void clear() {
    lastKnown = INVALID_RESULT;
    cellCache.clear();
    wifiCache.clear();
  }

  /**
   * Saves state to disks.
   *
   * @param stream Where the state is going to be saved
   * @param key AES encryption key used for the system cache 
   * @param timeAtSave Boot time of the current session
   */
  public void save(OutputStream stream, SecretKey key, long timeAtSave) throws IOException {

    // The version goes out in the clear ahead of the IV and ciphertext, which is what load()
    // expects.
    DataOutputStream headerStream = new DataOutputStream(stream);
    headerStream.writeShort(CURRENT_VERSION);
    headerStream.flush();

    DataOutput out = encryptOutput(stream, key);

    // Reference comparison: only the shared INVALID_RESULT sentinel is skipped, so any other
    // result, even NO_LOCATION, is saved.
    if (lastKnown != INVALID_RESULT) {
      out.writeBoolean(true);
      // save the time of saving on the disk to augment the reports time of loaded cache
      out.writeLong(timeAtSave);

      LocatorResult.SAVER.save(lastKnown, out);
    } else {
      out.writeBoolean(false);
    }
    cellCache.save(cellCache, out);
    wifiCache.save(wifiCache, out);
    // DataOutputStream doesn't write over output stream until flushes the buffer.
    ((DataOutputStream) out).close();
  }

  /**
   * Creates an aes encrypted {@link DataOutput}, with the provided stream and key. Writes Iv bytes
   * before returning the data output. 
   */
  private DataOutputStream encryptOutput(OutputStream stream, SecretKey key) throws IOException {
    byte[] ivBytes = new byte[AES_BLOCK_SIZE];
    SecureRandom prng = new SecureRandom();
    // A fresh random IV is made on every save; it is stored in the clear, since load() needs it to
    // decrypt.
    prng.nextBytes(ivBytes);
    
    Cipher cipher;
    try {
      IvParameterSpec spec = new IvParameterSpec(ivBytes);
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key, spec);
    } catch (GeneralSecurityException ex) {
      Logger.e(TAG, "failed to create encrypt cipher", ex);
      throw new IOException(ex);
    }
    
    stream.write(ivBytes);
    return new DataOutputStream(new CipherOutputStream(stream, cipher));
  }
  
  /**
   * Scans the decoded protocol buffer returned from the server and adds any
   * cache information to the relevant caches.
   * @param reply the decoded protocol buffer msg
   * @param now the time in milliseconds since 00:00:00 on January 1, 1970
   */
  public void updateCachesFromGlsQueryResponse(ProtoBuf reply, long now) {
    updateCachesFromGlsQueryResponse(reply, true, now);
  }

  /**
   * Like {@link #updateCachesFromGlsQueryResponse(ProtoBuf, long)}; with create false, only
   * entries already in the caches are updated (a refresh).
   */
  public void updateCachesFromGlsQueryResponse(ProtoBuf reply, boolean create, long now) {
    // Ignores the reply unless field 1 is 0 and field 2 is present; the nested reply must also
    // have field 1 equal to 0.
    if (reply == null || reply.getInt(1) != 0 || !reply.has(2)) return;

    ProtoBuf repl = reply.getProtoBuf(2);
    if (repl.getInt(1) != 0) return;

    for (int k = 0; k < repl.getCount(3); ++k) {
      ProtoBuf devLoc = repl.getProtoBuf(3, k);

      // Insert a row into the correct lookup table depending on what the
      // server has sent back.
      int lat = 0;
      int lng = 0;
      int err = -1;
      int conf = -1;
      int errProvider = -1;
      int errWifi = 40 * 1000;

      if (devLoc.has(1)) {
        ProtoBuf loc = devLoc.getProtoBuf(1);
        if (loc.has(3) && loc.has(1) && loc.has(4)) {
          lat = loc.getProtoBuf(1).getInt(1);
          lng = loc.getProtoBuf(1).getInt(2);
          // Scaled by 1000, e.g. 25 becomes 25,000; errWifi is scaled the same way and defaults
          // to 40,000.
          err = loc.getInt(3) * 1000;
          conf = loc.getInt(4);
        }
        if (loc.has(8)) errProvider = loc.getInt(8);
        if (loc.has(20)) errWifi = loc.getInt(20) * 1000;
      }

      // No cell entry is made when field 8 is 3, but a WiFi entry from the same record is still
      // inserted.
      if (devLoc.has(2) && errProvider != 3) {
        ProtoBuf cellDevice = devLoc.getProtoBuf(2);
        int cid = cellDevice.getInt(2);
        int lac = cellDevice.getInt(1);
        // A missing mcc or mnc becomes -1 and goes into the key as is, so these entries only match
        // lookups using -1.
        int mnc = -1;
        int mcc = -1;
        if (cellDevice.has(4)) {
          mcc = cellDevice.getInt(4);
        }
        if (cellDevice.has(3)) {
          mnc = cellDevice.getInt(3);
        }
        Position pos = new Position(lat, lng, err, conf);
        cellCache.insertPosition(create, getCellCacheKey(mcc, mnc, lac, cid),
            nlpParameters.getCellDatabaseVersion(), pos, now);
      }

      if (devLoc.has(3)) {
        ProtoBuf wifiDevice = devLoc.getProtoBuf(3);
        // Refresh replies carry the MAC as a number in field 8 and "" in field 1.
        long bssid = wifiDevice.has(8) ? wifiDevice.getLong(8)
            : WifiUtils.macToLong(wifiDevice.getString(1));
        WifiApPosition pos = new WifiApPosition(lat, lng, err, conf, errWifi);
        wifiCache.insertPosition(create, bssid, nlpParameters.getWifiDatabaseVersion(), pos, now);
      }
    }
  }

  /**
   * For example 310, 260, 1234, 5678 gives "310:260:1234:5678".
   */
  public static String getCellCacheKey(int mcc, int mnc, int lac, int cid) {
    return mcc + ":" + mnc + ":" + lac + ":" + cid;
  }

  /**
   * The inverse of getCellCacheKey: a GCELL with 1 = lac, 2 = cid, 3 = mnc and 4 = mcc (each
   * left out when -1), or null for a malformed key.
   */
  public static ProtoBuf cellCacheKeyToGCell(String key) {
    String[] parts = key.split(":");
    if (parts.length != 4) {
      return null;
    }
    int mcc, mnc, lac, cid;
    try {
      mcc = Integer.parseInt(parts[0]);
      mnc = Integer.parseInt(parts[1]);
      lac = Integer.parseInt(parts[2]);
      cid = Integer.parseInt(parts[3]);
    } catch (NumberFormatException ex) {
      return null;
    }
    ProtoBuf gcell = new ProtoBuf(LocserverMessageTypes.GCELL);
    gcell.setInt(1, lac);
    gcell.setInt(2, cid);
    if (mnc != -1) {
      gcell.setInt(3, mnc);
    }
    if (mcc != -1) {
      gcell.setInt(4, mcc);
    }
    return gcell;
  }
  
}

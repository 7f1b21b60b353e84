package com.google.android.location.cache;

import com.google.android.location.data.TemporalObject;
import com.google.android.location.os.CipherStreams;
import com.google.android.location.os.FileSystem;
import com.google.android.location.utils.logging.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.SecretKey;

/**
 *
 * A class for storing key-value pairs in memory and on file. The values carry a timestamp and
 * old values are discarded through {@code discardOldEntries}.
 *
 * TODO This class encrypts and decrypts information on the main thread, which can be slow. Either
 * manage decryption on a separate thread or verify that there is no notable lag involved.
 */
public class FileTemporalCache<K, V> {

  private final TemporalLRUCache<K, V> contents;
  private final TemporalLRUCacheSavers.TemporalLRUCacheSaver<K, V> saver;
  private final File cacheFile;
  private final SecretKey secretKey;
  private final FileSystem fileSystem;

  public FileTemporalCache(int capacity, TemporalLRUCacheSavers.TemporalLRUCacheSaver<K, V> saver,
      File cacheFile, SecretKey secretKey, FileSystem fileSystem) {
    this.contents = new TemporalLRUCache<K, V>(capacity);
    this.saver = saver;
    this.cacheFile = cacheFile;
    this.secretKey = secretKey;
    this.fileSystem = fileSystem;
  }

  // Returns the value for the given key, or null if there is none.
  public synchronized V lookupValue(K key, long timeInMillisSinceEpoch) {
    TemporalObject<V> returnVal = contents.get(key);
    return (returnVal != null) ? returnVal.get(timeInMillisSinceEpoch) : null;
  }

  // Stores the value for the given key with the given time.
  public synchronized void insertValue(K key, V value, long timeInMillisSinceEpoch) {
    TemporalObject<V> temporalObject = new TemporalObject<V>(value, timeInMillisSinceEpoch);
    contents.put(key, temporalObject);
  }

  /**
   * Discard old values from the cache.
   * @param minCreationTime Creation time threshold.
   * @param minUseTime Use time threshold.
   */
  public synchronized void discardOldEntries(long minCreationTime, long minUseTime) {
    contents.discardOldEntries(minCreationTime, minUseTime);
  }

  public synchronized void load() {
    // Without a key nothing is read here and save() writes nothing, so the cache lives in memory
    // only.
    if (secretKey != null) {
      InputStream cis = null;
      try {
        FileInputStream fis = new FileInputStream(cacheFile);
        cis = CipherStreams.newBufferedCipherInputStream(fis, secretKey);
        saver.load(contents, cis);
      } catch (FileNotFoundException fnfe) {
        Logger.i(FileTemporalCache.class.getSimpleName(), "LRU cache file not found: " +
            fnfe.getMessage());
      } catch (IOException ioe) {
        Logger.i(FileTemporalCache.class.getSimpleName(), "IOException while reading LRU cache file: " +
            ioe.getMessage());
        // Entries read before the failure are dropped and the unreadable file is removed; the next
        // save() writes a new one.
        contents.clear();
        cacheFile.delete();
      } finally {
        close(cis);
      }
    }
  }

  public void save() {
    if (secretKey != null) {
      OutputStream cos = null;
      try {
        // The file exists and is private before encrypted data is written.
        cacheFile.createNewFile();
        fileSystem.makeFilePrivate(cacheFile);

        FileOutputStream fos = new FileOutputStream(cacheFile);
        cos = CipherStreams.newBufferedCipherOutputStream(fos, secretKey);
        // Only serialization holds the lock; opening the file does not.
        synchronized (this) {
          saver.save(contents, cos);
        }
      } catch (FileNotFoundException fnfe) {
        Logger.w(FileTemporalCache.class.getSimpleName(), 
            "Could not find LRU cache file to write to: " + fnfe.getMessage());
      } catch (IOException ioe) {
        Logger.w(FileTemporalCache.class.getSimpleName(), 
            "IOException while writing LRU cache file: " + ioe.getMessage());
        // A partly written file is removed, so the next load() starts empty instead of failing.
        cacheFile.delete();
      } finally {
        close(cos);
      }
    }
  }
  
  private static void close(Closeable c) {
    try {
      if (c != null) c.close();
    } catch (IOException ioe) {
      Logger.w(FileTemporalCache.class.getSimpleName(), "Error while closing: " + ioe.getMessage());
    }
  }

  public void deleteCacheFile() {
    // Only the file goes; entries in memory stay, and a later save() writes them back.
    cacheFile.delete();
  }
}

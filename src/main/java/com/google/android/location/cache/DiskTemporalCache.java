package com.google.android.location.cache;

import com.google.android.location.data.ProtoFactory;
import com.google.android.location.data.TemporalObject;
import com.google.android.location.os.CipherStreams;
import com.google.android.location.os.FileSystem;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.crypto.SecretKey;

/**
 * NOTE: The code in this class is quite defensive against interleavings and disk issues as 
 * concurrent disk access is manipulated and concurrent interleavings are not taken into account by
 * the code. 
 * 
 *
 * A class to store data in disk and main memory, with a constraint on 
 * the number of data items that can be kept at each point. {@code DiskTemporalCache} essentially 
 * holds two caches - one in local application memory and one on disk. The two caches are 
 * {@code TemporalLRUCache} instances. Each {@code value} has an associated creation time and
 * last used time.
 *
 *  The general policy is as follows:
 *  
 *  <ul>
 *   <li> First look in memory cache
 *   <li> If element not in memory, then look on disk 
 *  </ul>
 *
 * However, for performance reasons, some things are different:
 * 
 * <ul>
 *  <li> Once the cache has reached maximum memory occupancy, then lookupValue will return 
 *        immediately at every first lookupValue. It will also asynchronously try to load 
 *        that element from disk.
 * </ul>
 * 
 *  TODO {@code DiskTemporalCache} does a lot of disk I/O when storing values. This is an
 * inefficient operation. We should switch to something more efficient (and transactional)
 * like a SQL database.
 *
 * TODO This class encrypts and decrypts information on the main thread, which can be slow. Either
 * manage decryption on a separate thread or verify that there is no notable lag involved.
 */
public class DiskTemporalCache<K, V> {

  private static final String TAG = "DiskTemporalCache";
  private static final String CACHE_FILE_SUFFIX = ".cache";
  private static final String LRU_CACHE_FILE = "lru.cache";

  private final TemporalLRUCache<K, V> inMemoryContents;
  private final DiskTemporalLRUCache<K> onDiskContentsFiles;
  private final ProtoFactory<V> protoFactory;
  private final TemporalLRUCacheSavers.TemporalLRUCacheSaver<K, String> saver;
  private final SecretKey secretKey;
  private final File cacheDir;
  private final FileSystem fileSystem;
  private ExecutorService executor;

  public DiskTemporalCache(int inMemoryCapacity, int onDiskCapacity,
      ExecutorService executor, ProtoFactory<V> protoFactory,
      TemporalLRUCacheSavers.TemporalLRUCacheSaver<K, String> saver,
      File cacheDir, SecretKey secretKey, FileSystem fileSystem) {
    // Disk capacity must be strictly greater than memory capacity, so 10 and 10 is rejected.
    // lookupValue expects every key held in memory to still have a disk entry, and the larger disk
    // cache is what keeps that true.
    if (inMemoryCapacity >= onDiskCapacity) {
      throw new IllegalArgumentException(
          "Memory capacity is expected to be larger than disk capacity");
    }
    this.protoFactory = protoFactory;
    this.cacheDir = cacheDir;
    this.secretKey = secretKey;
    this.executor = executor;
    this.inMemoryContents = new TemporalLRUCache<K, V>(inMemoryCapacity);
    // Without a key there is no disk cache: onDiskContentsFiles stays null, and every method
    // checks secretKey before touching it.
    if (secretKey != null) {
      this.onDiskContentsFiles = new DiskTemporalLRUCache<K>(onDiskCapacity, executor, cacheDir);
    } else {
      this.onDiskContentsFiles = null;
    }
    this.saver = saver;
    this.fileSystem = fileSystem;
  }

  /**
   * Does NOT look at expiration time.
   *
   * @return true if key exists in the disk cache, or in the memory cache when there is no disk
   *     cache.
   */
  public synchronized boolean hasValue(K key) {
    return (secretKey != null) ? onDiskContentsFiles.containsKey(key) :
        inMemoryContents.containsKey(key);
  }

  /**
   * Looks up a value given the key. If value is not present in memory, then look it up on disk.
   *
   * Valid usage:
   * <ul>
   *  <li> If {@code TemporalObject} is present in memory LRU cache, then do not load from disk
   *  <li> If {@code TemporalObject} is not present in memory LRU cache:
   *     <ol>
   *      <li> Check if element in disk LRU cache. If yes, then it's valid (disk cache properly
   *            updates and evicts appropriately).
   *      <li> Load object. If IOException or FileNotFoundException occurs upon loading the object,
   *            then remove it from the disk LRU cache.
   *     </ol>
   *  <li> If {@code TemporalObject} is found in disk LRU cache and its file name is empty
   *        (signalling no proto in disk cache), load it as if we have a hole and
   *        do not start an asynchronous disk-loading operation.
   * </ul>
   *
   * Points of interest:
   * <ul>
   *  <li> Rather than loading from disk at the same time as the object, we load at startup
   *        and asynchronously once an lookupValue missed has occurred once the in-memory LRU cache
   *        has reached capacity.
   * </ul>
   *
   * @param key key to look up
   * @param currentTimeInMillisSinceEpoch current time
   * @return The value if it is in memory, otherwise null
   */
  public V lookupValue(final K key, final long currentTimeInMillisSinceEpoch) {
    TemporalObject<V> returnVal = null;
    final TemporalObject<String> diskReturnVal;

    // Both caches are read under one lock so they reflect the same moment; the disk work below
    // runs outside it.
    synchronized (this) {
      // Look in memory cache and update the timer
      returnVal = inMemoryContents.get(key);
      if (secretKey != null) {
        // This is expected to return non-null because the disk LRU cache is bigger than the memory
        // one, and ideally should be bigger by enough elements to compensate for concurrency
        // interleavings and disk LRU cache deletion errors.
        diskReturnVal = onDiskContentsFiles.get(key);
      } else {
        diskReturnVal = null;
      }
    }

    // First check in memory store
    if (returnVal != null) {
      // Refresh in disk LRU cache before returning in memory cache object.
      if (secretKey != null) {
        // Keeps the disk entry's last-used time current so discardOldEntries does not drop it by
        // use time while memory is serving it.
        diskReturnVal.updateLastUsedTime(currentTimeInMillisSinceEpoch);
      }
      return returnVal.get(currentTimeInMillisSinceEpoch);
    } else if (diskReturnVal != null) {

      // An empty file name marks an entry without a proto on disk: keep a null value in memory
      // without starting a disk load.
      if ("".equals(diskReturnVal.getWithoutUpdatingLastUsedTime())) {
        // The hole takes the disk entry's creation time, so discarding by creation time treats it
        // like the entry it stands for. This call still returns null; later lookups hit the hole
        // in memory.
        TemporalObject<V> holeValue = new TemporalObject<V>(null /* null proto */,
            diskReturnVal.getCreationTimeInMillisSinceEpoch());
        synchronized (this) {
          inMemoryContents.put(key, holeValue);
        }
      } else {

        // The load runs on the executor, so this call returns null and the value shows up on a
        // later lookup. Repeated misses before the task finishes queue one load each for the same
        // key.
        executor.submit(new Runnable() {
          public void run() {
            // If object in memory, don't bother
            synchronized (DiskTemporalCache.this) {
              // A concurrent insert or an earlier queued load may already have filled the key;
              // overwriting it could replace newer data.
              if (inMemoryContents.containsKey(key)) {
                return;
              }
            }

            // Get from disk
            File f = new File(cacheDir, diskReturnVal.getWithoutUpdatingLastUsedTime());
            InputStream is = null;
            try {
              FileInputStream fis = new FileInputStream(f);
              is = CipherStreams.newBufferedCipherInputStream(fis, secretKey);
              ProtoBuf proto = protoFactory.newProto().parse(is);
              TemporalObject<V> loadedValue = new TemporalObject<V>(protoFactory.create(proto),
                  diskReturnVal.getCreationTimeInMillisSinceEpoch());

              synchronized (DiskTemporalCache.this) {
                inMemoryContents.put(key, loadedValue);
              }

              Logger.d(TAG, "Successfully loaded element " + key.toString() + " from disk");
            } catch (FileNotFoundException fnfe) {
              // The file that we would like to read from is not there. Remove value from LRU
              // cache in case of double deletion which corrupts LRU cache
              Logger.w(TAG, "File not on disk even though in disk LRU: " +
                  fnfe.getMessage());
              // Both entries go so later lookups stop queuing loads for a file that is gone.
              f.delete();
              synchronized (DiskTemporalCache.this) {
                inMemoryContents.remove(key);
                onDiskContentsFiles.remove(key);
              }
            } catch (IOException ioe) {
              // The file we were reading from might be corrupted, in any case we cannot use it
              // anymore, delete it.
              Logger.w(TAG, "IOException while reading element from disk: " +
                  ioe.getMessage());
              // A read or decrypt failure makes the file useless; dropping both entries means the
              // key is treated as absent from now on.
              f.delete();
              synchronized (DiskTemporalCache.this) {
                inMemoryContents.remove(key);
                onDiskContentsFiles.remove(key);
              }
            } finally {
              close(is);
            }
          }
        });
      }
    } else {
      Logger.d(TAG, "Element for key " + key.toString() + " not in memory or on disk.");
    }

    // returnVal is non-null only in the memory-hit branch, which has already returned, so this
    // path yields null.
    if (returnVal != null) {
      return returnVal.get(currentTimeInMillisSinceEpoch);
    } else {
      return null;
    }
  }

  /**
   * Inserts a value into the memory cache and, if there is a disk cache and the key is not yet
   * in it, writes the proto to disk asynchronously.
   *
   * @param key key to insert
   * @param proto proto holding the value, or null for no value
   * @param currentTimeInMillisSinceEpoch current time
   */

  public synchronized void insertValue(final K key, final ProtoBuf proto, final long currentTimeInMillisSinceEpoch) {

    // Without a key, values live in memory only. With a key, a key already in the disk cache is
    // left as it is in both caches, so the call does nothing for it.
    if (secretKey == null) {
      // In memory only cache
      TemporalObject<V> memTempObject =
          new TemporalObject<V>(protoFactory.create(proto), currentTimeInMillisSinceEpoch);
      inMemoryContents.put(key, memTempObject);
    } else if (!onDiskContentsFiles.containsKey(key)) {
      // No updating here for on disk cache, since if elements are not evicted then
      // replacing them with garbage might not allow for the updated object to be loaded
      // at next startup.
      long fileTime = currentTimeInMillisSinceEpoch;
      while (onDiskContentsFiles.namesFile(Long.toHexString(fileTime) + CACHE_FILE_SUFFIX)) {
        ++fileTime;
      }
      final TemporalObject<String> fileName = new TemporalObject<String>(
          (proto == null) ? "" : Long.toHexString(fileTime) + CACHE_FILE_SUFFIX,
          currentTimeInMillisSinceEpoch);
      // The file name above is the insert time in hex plus CACHE_FILE_SUFFIX, e.g. time 255 gives
      // "ff.cache"; a time whose file an entry already names moves on to the next free one, so
      // each key has a file of its own. A null proto gets "", which lookupValue and onRemoveEntry
      // read as no file.
      final TemporalObject<V> injectionContents =
          new TemporalObject<V>(protoFactory.create(proto), currentTimeInMillisSinceEpoch);

      // Memory and the disk index change together under the lock. The disk index names the file
      // before the write task creates it, and a failed write removes both entries again.
      synchronized (this) {
        inMemoryContents.put(key, injectionContents);
        onDiskContentsFiles.put(key, fileName);

        if (proto != null) {
          executor.submit(new Runnable() {
            public void run() {
              // Save proto to disk
              final File f = new File(cacheDir, fileName.getWithoutUpdatingLastUsedTime());

              OutputStream os = null;
              try {
                // The file is created and made private before any encrypted bytes are written to
                // it.
                f.createNewFile();
                fileSystem.makeFilePrivate(f);

                FileOutputStream fos = new FileOutputStream(f);
                os = CipherStreams.newBufferedCipherOutputStream(fos, secretKey);
                proto.outputTo(os);
                // Write was successful
                Logger.d(TAG, "Successfully wrote element " + key.toString() + " to disk");
              } catch (FileNotFoundException fnfe) {
                // The file could not be opened, so there is nothing to delete, but both entries go
                // so no lookup points at it.
                Logger.w(TAG, "The file that we were trying to write was not found: " +
                    fnfe.getMessage());

                // Remove on disk cache entry
                synchronized (DiskTemporalCache.this) {
                  inMemoryContents.remove(key);
                  onDiskContentsFiles.remove(key);
                }
              } catch (IOException ioe) {
                Logger.w(TAG, "IOException while writing proto to disk: " + ioe.getMessage());
                // It might be that object was corrupted, then it needs to be deleted.
                f.delete();

                // Remove on disk cache entry
                synchronized (DiskTemporalCache.this) {
                  inMemoryContents.remove(key);
                  onDiskContentsFiles.remove(key);
                }
              } finally {
                close(os);
              }
            }
          });
        }
      }
    }
  }

  /**
   * Discard old values from the memory cache and, if present, the disk cache.
   * @param minCreationTime Creation time threshold.
   * @param minUseTime Use time threshold.
   */
  public synchronized void discardOldEntries(long minCreationTime, long minUseTime) {
    inMemoryContents.discardOldEntries(minCreationTime, minUseTime);
    if (secretKey != null) {
      onDiskContentsFiles.discardOldEntries(minCreationTime, minUseTime);
    }
  }

  /**
   * Restores the disk index from LRU_CACHE_FILE and queues loads of the most recently used entries
   * into memory. Does nothing without a key.
   */
  public synchronized void load() {
    if (secretKey != null) {
      // Load LRU cache
      File f = new File(cacheDir, LRU_CACHE_FILE);
      InputStream cis = null;
      try {
        FileInputStream fis = new FileInputStream(f);
        cis = CipherStreams.newBufferedCipherInputStream(fis, secretKey);
        saver.load(onDiskContentsFiles, cis);
      } catch (FileNotFoundException fnfe) {
        Logger.i(TAG, "On disk LRU cache file not found: " + fnfe.getMessage());
        // Without an index no cache file is reachable, so every file in cacheDir is removed.
        deleteFilesInCacheDir();
      } catch (IOException ioe) {
        Logger.i(TAG, "IOException while reading LRU cache file: " + ioe.getMessage());
        // A partly read index is dropped along with the files it would have named, including the
        // index file itself.
        onDiskContentsFiles.clear();
        deleteFilesInCacheDir();
      } finally {
        close(cis);
      }

      // Go through all elements in onDiskContentsFiles, load only required ones
      // If we cannot load all, we will load the most recently used elements in the disk cache (not
      // the most recently created ones) from those that we are allowed to load in memory.

      int numEntriesToLoadInMemory =
          Math.min(inMemoryContents.size(), onDiskContentsFiles.size());
      // numEntriesToLoadInMemory only sizes this list.
      List<K> keysToLoad = new ArrayList<K>(numEntriesToLoadInMemory);

      // At this point the disk LRU cache is sorted from the least recently used to the most
      // recently used.
      int numEntriesToSkip = Math.max(0, onDiskContentsFiles.size() - inMemoryContents.getCapacity());
      int numEntriesSkipped = 0;

      Iterator<K> leastRecentToMostRecentKeys = onDiskContentsFiles.keySet().iterator();
      while(leastRecentToMostRecentKeys.hasNext()) {
        K key = leastRecentToMostRecentKeys.next();
        if (numEntriesSkipped < numEntriesToSkip) {
          ++numEntriesSkipped;
        } else {
          keysToLoad.add(key);
        }
      }

      // Ok, now for every element, looking up a value will load it. The lookup also incidentally
      // might cause some TemporalObjects to be evicted from the memory cache.
      for (K key : keysToLoad) {
        // Each lookup misses memory and queues a disk load. The load tasks lock this instance, so
        // on another thread they finish only after load() returns.
        lookupValue(key, 0);
      }
    }
  }

  // TODO Address why save() and all operations to the LRU cache file are synchronized using the
  // DiskTemporalCache instance.
  public synchronized void save() {
    // The whole save holds the lock, so it never runs beside load() or another save().
    if (secretKey != null) {
      File f = new File(cacheDir, LRU_CACHE_FILE);
      OutputStream cos = null;
      try {
        f.createNewFile();
        fileSystem.makeFilePrivate(f);

        FileOutputStream fos = new FileOutputStream(f);
        cos = CipherStreams.newBufferedCipherOutputStream(fos, secretKey);
        synchronized (this) {
          saver.save(onDiskContentsFiles, cos);
        }
      } catch (FileNotFoundException fnfe) {
        Logger.w(TAG, "Could not find LRU cache file to write to: " + fnfe.getMessage());
      } catch (IOException ioe) {
        Logger.w(TAG, "IOException while writing LRU cache file: " + ioe.getMessage());
        // A partial index is removed, and the next load() then finds no index and clears the whole
        // cache directory.
        f.delete();
      } finally {
        close(cos);
      }
    }
  }

  public void deleteCacheFilesAndDir() {
    // Files go first, because File.delete fails on a non-empty directory.
    deleteFilesInCacheDir();
    cacheDir.delete();
  }

  private void deleteFilesInCacheDir() {
    File[] allFiles = cacheDir.listFiles();
    // listFiles returns null when cacheDir is not a readable directory.
    if (allFiles != null) {
      for (File f : allFiles) {
        f.delete();
      }
    }
  }

  /**
   * Close failures are only logged.
   */
  private static void close(Closeable c) {
    try {
      if (c != null) c.close();
    } catch (IOException ioe) {
      Logger.w(TAG, "Error while closing: " + ioe.getMessage());
    }
  }

  /**
   * Disk index mapping keys to cache file names. When the base cache reports a removed entry, its
   * file is deleted on the executor.
   */
  private static class DiskTemporalLRUCache<K> extends TemporalLRUCache<K, String> {

    private final ExecutorService executor;
    private final File cacheDir;

    DiskTemporalLRUCache(int capacity, ExecutorService executor, File cacheDir) {
      super(capacity);
      this.executor = executor;
      this.cacheDir = cacheDir;
    }

    /** Whether an entry names the file, without touching the entries' last used times. */
    boolean namesFile(String name) {
      for (TemporalObject<String> fileName : values()) {
        if (name.equals(fileName.getWithoutUpdatingLastUsedTime())) {
          return true;
        }
      }
      return false;
    }

    @Override
    protected void onRemoveEntry(Map.Entry<K, TemporalObject<String>> eldest) {
      final TemporalObject<String> fileName = eldest.getValue();
      executor.submit(new Runnable() {
        public void run() {
          // new File(cacheDir, "") would name cacheDir itself, so empty names, which have no file,
          // are skipped.
          if (!"".equals(fileName.getWithoutUpdatingLastUsedTime())) {
            File f = new File(cacheDir, fileName.getWithoutUpdatingLastUsedTime());
            f.delete();
          }
        }
      });
    }
  }
}

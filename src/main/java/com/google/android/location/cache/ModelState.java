package com.google.android.location.cache;

import com.google.android.location.data.LevelModel;
import com.google.android.location.data.LevelModelFactory;
import com.google.android.location.data.LevelSelector;
import com.google.android.location.data.LevelSelectorFactory;
import com.google.android.location.data.MacToLevelClusterFactory;
import com.google.android.location.data.ModelRequest;
import com.google.android.location.os.FileSystem;
import com.google.android.location.os.Os;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.crypto.SecretKey;

/**
 * Holds three caches keyed in a chain: wifi MAC to level cluster feature id, cluster feature id to
 * level selector, and level model feature id to level model. Load, save, expiry and deletion
 * always act on all three together.
 */
public class ModelState {

  /**
   * This cache maps wifi {@code BSSID} values to level cluster feature ids. A
   * null id value means that we know it didn't belong to a level cluster.
   */
  final FileTemporalCache<Long, String> macAddressToLevelClusterFeatureId;

  /**
   * Level selectors associated with a particular level cluster feature
   * id.
   */
  final DiskTemporalCache<String, LevelSelector> clusterFeatureIdToLevelSelector;

  /**
   * Level models indexed by their level model feature id.
   */
  final DiskTemporalCache<String, LevelModel> featureIdToLevelModel;

  /**
   * Cache sizes and expiration times.
   */
  private static final int MAX_LEVEL_MODELS_IN_MEMORY = 4;
  /**
   * Integer division: 4 / 2 gives 2 selectors held in memory.
   */
  private static final int MAX_LEVEL_SELECTORS_IN_MEMORY =
      MAX_LEVEL_MODELS_IN_MEMORY / 2;
  private static final int MAX_BSSID_ASSIGNMENTS_IN_MEMORY = 400;

  /**
   * 7 days: 7 * 86,400,000 = 604,800,000 ms. The long literal keeps the product out of int
   * arithmetic.
   */
  private static final long MODEL_EXPIRATION_MILLIS = 7L * 24 * 60 * 60 * 1000;
  /**
   * 2 days = 172,800,000 ms, so MAC assignments expire sooner than selectors and models.
   */
  private static final long MAC_EXPIRATION_MILLIS = 2L * 24 * 60 * 60 * 1000;

  public static ModelState create(Os os) {
    File cacheDir = os.persistentStateDir();
    // The key may be null here, and it is passed unchanged to all three caches.
    SecretKey secretKey = os.getEncryptionKeyOrNull();
    return createInternal(os.getExecutor(), cacheDir, secretKey, os);
  }

  private static ModelState createInternal(
      ExecutorService executor,
      File cacheDir,
      SecretKey secretKey,
      FileSystem fileSystem) {
    // The MAC cache lives in the single file "macs". Selectors and models each get their own
    // directory, which deleteCacheFiles mirrors.
    File macCacheFile = new File(cacheDir, "macs");
    FileTemporalCache<Long, String> macCache = new FileTemporalCache<Long, String>(
        MAX_BSSID_ASSIGNMENTS_IN_MEMORY,
        TemporalLRUCacheSavers.LONG_TO_STRING_SAVER, macCacheFile,
        secretKey, fileSystem);

    File selectorsCacheDir = new File(cacheDir, "selectors");
    // The directory must exist before its permissions can be changed. The mkdirs result is
    // ignored, so a directory that already exists is fine.
    selectorsCacheDir.mkdirs();
    fileSystem.makeFilePrivate(selectorsCacheDir);
    DiskTemporalCache<String, LevelSelector> selectorCache = new DiskTemporalCache<String, LevelSelector>(
        MAX_LEVEL_SELECTORS_IN_MEMORY, 20, executor, new LevelSelectorFactory(),
        TemporalLRUCacheSavers.STRING_TO_STRING_SAVER, selectorsCacheDir,
        secretKey, fileSystem);

    File levelModelsCacheDir = new File(cacheDir, "models");
    levelModelsCacheDir.mkdirs();
    fileSystem.makeFilePrivate(levelModelsCacheDir);
    DiskTemporalCache<String, LevelModel> levelModelCache = new DiskTemporalCache<String, LevelModel>(
        MAX_LEVEL_MODELS_IN_MEMORY, 10, executor, new LevelModelFactory(),
        TemporalLRUCacheSavers.STRING_TO_STRING_SAVER, levelModelsCacheDir,
        secretKey, fileSystem);

    return new ModelState(macCache, selectorCache, levelModelCache);
  }

  private ModelState(
      FileTemporalCache<Long, String> macAddressToLevelClusterFeatureId,
      DiskTemporalCache<String, LevelSelector> clusterFeatureIdToLevelSelector,
      DiskTemporalCache<String, LevelModel> featureIdToLevelModel) {
    this.macAddressToLevelClusterFeatureId = macAddressToLevelClusterFeatureId;
    this.clusterFeatureIdToLevelSelector = clusterFeatureIdToLevelSelector;
    this.featureIdToLevelModel = featureIdToLevelModel;
  }

  public void load() {
    macAddressToLevelClusterFeatureId.load();
    clusterFeatureIdToLevelSelector.load();
    featureIdToLevelModel.load();
    Logger.d(TAG, "Done loading ModelState from disk");
  }

  public void save() {
    macAddressToLevelClusterFeatureId.save();
    clusterFeatureIdToLevelSelector.save();
    featureIdToLevelModel.save();
    Logger.d(TAG, "Wrote ModelState to disk");
  }

  /**
   * Gets a level cluster feature id for a mac from memory or disk cache.
   *
   * @return A level cluster feature id or null. If there is a value then the
   *   mac belonged to that level cluster.
   */
  public String getLevelClusterFeatureId(long mac, long nowMillisSinceEpoch) {
    // Going by the field comment, null here can mean either an unknown MAC or one recorded as
    // being in no cluster.
    return macAddressToLevelClusterFeatureId.lookupValue(mac, nowMillisSinceEpoch);
  }

  /**
   * Not-found replies store a null value under the requested id, which records that it was already
   * asked for.
   */
  public boolean hasLevelSelectorInMemoryOrDisk(String clusterFeatureId) {
    return clusterFeatureIdToLevelSelector.hasValue(clusterFeatureId);
  }

  /**
   * Gets a level selector for a level cluster feature id from memory or disk
   * cache.
   *
   * @return A level selector or null.
   */
  public LevelSelector getLevelSelector(
      String clusterFeatureId, long nowMillisSinceEpoch) {
    return clusterFeatureIdToLevelSelector.lookupValue(
        clusterFeatureId, nowMillisSinceEpoch);
  }

  public boolean hasLevelModelInMemoryOrDisk(String modelFeatureId) {
    return featureIdToLevelModel.hasValue(modelFeatureId);
  }

  /**
   * Gets a level model for a model feature id from memory or disk cache.
   *
   * @return A level model or null.
   */
  public LevelModel getLevelModel(
      String modelFeatureId, long nowMillisSinceEpoch) {
    return featureIdToLevelModel.lookupValue(
        modelFeatureId, nowMillisSinceEpoch);
  }

  /**
   * Updates this state from a GLS response to a level cluster and/or level
   * GLoc request.
   *
   * @param glsResponse  The response to a level cluster and/or level GLoc
   *     request.
   * @return  True when the glsResponse was valid.
   */
  public boolean updateMacsFromGlsResponse(
      ProtoBuf glsResponse, long nowMillisSinceEpoch) {
    // Validity also accepts a "not found" reply (status 23), which need not carry field 6.
    if (!isResponseValid(glsResponse)) {
      return false;
    }
    ProtoBuf reply = glsResponse.getProtoBuf(2);
    ProtoBuf modelReply = reply.getProtoBuf(6);
    updateMacAddresses(modelReply, nowMillisSinceEpoch);
    return true;
  }

  /**
   * Updates this state from a GLS response to a model request.
   *
   * @param glsModelResponse  The response to the model request.
   * @param lastIndoorRequest  The last request that GLS received
   * @return  True when the glsModelResponse was valid and the type of the last
   *     indoor request is known.
   */
  public boolean updateModelsFromGlsModelResponse(
      ProtoBuf glsModelResponse,
      long nowMillisSinceEpoch,
      ModelRequest lastIndoorRequest) {
    // Returns false without reading the response, so nothing is stored when there is no request to
    // key entries by.
    if (lastIndoorRequest == null) {
      return false;
    }

    if (!isResponseValid(glsModelResponse)) {
      return false;
    }

    ProtoBuf reply = glsModelResponse.getProtoBuf(2);

    // Status 23 is checked before reading field 6 because a not-found reply is valid without it.
    // The requested id is stored with a null value.
    if (reply.getInt(1) == 23) {

      // Insert empty models or cluster selectors so there is a record of it.
      if (lastIndoorRequest.getType() == ModelRequest.Type.LEVEL_SELECTOR) {
        updateNotFoundLevelSelector(lastIndoorRequest, nowMillisSinceEpoch);
      } else if (lastIndoorRequest.getType() == ModelRequest.Type.LEVEL) {
        updateNotFoundLevelModel(lastIndoorRequest, nowMillisSinceEpoch);
      } else {
        Logger.e(TAG, "Unknown request type: " + lastIndoorRequest.getType());
        return false;
      }
      return true;
    }

    ProtoBuf modelReply = reply.getProtoBuf(6);

    // The response carries no id. Entries are keyed by lastIndoorRequest.getModelId(), so the
    // response must answer that request.
    if (lastIndoorRequest.getType() == ModelRequest.Type.LEVEL_SELECTOR) {
      updateLevelSelectors(
          lastIndoorRequest, modelReply, nowMillisSinceEpoch);
    } else if (lastIndoorRequest.getType() == ModelRequest.Type.LEVEL) {
      updateLevelModels(
          lastIndoorRequest, modelReply, nowMillisSinceEpoch);
    } else {
      Logger.e(TAG, "Unknown request type: " + lastIndoorRequest.getType());
      return false;
    }
    return true;
  }

  /**
   * Valid means: non-null, top-level status 0, field 2 present, and field 2 passes
   * isModelReplyValid.
   */
  private boolean isResponseValid(ProtoBuf response) {
    return (response != null
        && response.getInt(1) == 0
        && response.has(2)
        && isModelReplyValid(response.getProtoBuf(2)));
  }

  /**
   * Status 0 requires field 6. Status 23 is accepted without it, and any other status is rejected.
   */
  private boolean isModelReplyValid(ProtoBuf reply) {
    if (reply.getInt(1) == 0) {
      return reply.has(6);
    }

    // A "not found" reply is still valid.
    return reply.getInt(1) == 23;
  }

  private void updateLevelModels(
      ModelRequest lastIndoorRequest,
      ProtoBuf modelReply,
      long nowMillisSinceEpoch) {
    // A missing field 3 leaves the cache unchanged. Unlike a not-found reply, no record is
    // written.
    ProtoBuf levelModel = modelReply.getProtoBuf(3);
    if (levelModel != null) {
      featureIdToLevelModel.insertValue(
          lastIndoorRequest.getModelId(), levelModel, nowMillisSinceEpoch);
    } else {
      Logger.w(TAG, "Malformed reply does not have model.");
    }
 }

  private void updateNotFoundLevelModel(
      ModelRequest lastIndoorRequest, long nowMillisSinceEpoch) {
    featureIdToLevelModel.insertValue(
        lastIndoorRequest.getModelId(), null, nowMillisSinceEpoch);
  }

  private void updateLevelSelectors(
      ModelRequest lastIndoorRequest,
      ProtoBuf modelReply,
      long  nowMillisSinceEpoch) {
    // Selectors come from field 2 of the model reply, models from field 3.
    ProtoBuf modelCluster = modelReply.getProtoBuf(2);
    if (modelCluster != null) {
      clusterFeatureIdToLevelSelector.insertValue(
          lastIndoorRequest.getModelId(),
          modelCluster,
          nowMillisSinceEpoch);
    } else {
      Logger.w(TAG, "Malformed reply does not have model cluster.");
    }
  }

  private void updateNotFoundLevelSelector(
      ModelRequest lastIndoorRequest, long nowMillisSinceEpoch) {
    clusterFeatureIdToLevelSelector.insertValue(
        lastIndoorRequest.getModelId(), null, nowMillisSinceEpoch);
  }

  /**
   * Every assignment from one reply gets the same timestamp, so they all expire together.
   */
  private void updateMacAddresses(
      ProtoBuf modelReply, long nowMillisSinceEpoch) {
    Map<Long, String> macAddressToLevelCluster =
        MacToLevelClusterFactory.create(modelReply);

    for (Map.Entry<Long, String> e : macAddressToLevelCluster.entrySet()) {
      macAddressToLevelClusterFeatureId.insertValue(
          e.getKey(), e.getValue(), nowMillisSinceEpoch);
    }
  }

  /**
   * Example: with now = 1,000,000,000,000, the MAC cutoff is 999,827,200,000 and the model cutoff
   * is 999,395,200,000. Each cache gets the same cutoff for both arguments.
   */
  public void discardOldCacheEntries(long nowMillisSinceEpoch) {
    long modelExpirationTime = nowMillisSinceEpoch - MODEL_EXPIRATION_MILLIS;
    long macExpirationTime = nowMillisSinceEpoch - MAC_EXPIRATION_MILLIS;
    macAddressToLevelClusterFeatureId.discardOldEntries(macExpirationTime,
        macExpirationTime);

    clusterFeatureIdToLevelSelector.discardOldEntries(
        modelExpirationTime, modelExpirationTime);

    featureIdToLevelModel.discardOldEntries(
        modelExpirationTime, modelExpirationTime);
  }

  /**
   * The MAC cache is a single file; the other two also remove their directories.
   */
  public void deleteCacheFiles() {
    macAddressToLevelClusterFeatureId.deleteCacheFile();
    clusterFeatureIdToLevelSelector.deleteCacheFilesAndDir();
    featureIdToLevelModel.deleteCacheFilesAndDir();
  }

  private static final String TAG = "ModelState";
}

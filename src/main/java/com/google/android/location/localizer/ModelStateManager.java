package com.google.android.location.localizer;

import com.google.android.location.cache.ModelState;
import com.google.android.location.data.LevelModel;
import com.google.android.location.data.LevelSelector;
import com.google.android.location.data.ModelRequest;
import com.google.android.location.os.Os;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;

/**
 * Keeps at most one model query in flight. Further requests wait in a ModelRequestStack until
 * glsModelQueryResponse clears the pending flag, and then makeRequest sends the next one.
 */
public class ModelStateManager {
    private final ModelRequestStack requestStack = new ModelRequestStack();
    private final Os os;
    private final ModelState modelState;
    // Modifications must be synchronized on 'this'.
    private boolean isRequestPending = false;
    // Expected response to the pending request. Assume that the
    // responses to requests do not interleave.
    // Modifications must be synchronized on 'this'.
    private ModelRequest lastRequest = null;

    public ModelStateManager(Os os, ModelState modelState) {
        this.os = os;
        this.modelState = modelState;
    }

    /**
     * This method is not synchronized and does not touch isRequestPending or lastRequest. It only
     * updates MAC mappings.
     */
    public boolean glsQueryResponse(ProtoBuf response, long nowMillisSinceEpoch) {
        Logger.i("ModelStateManager", "Received GLS response (maybe update mac to cluster " +
                        "mappings)...");
        return modelState.updateMacsFromGlsResponse(response, nowMillisSinceEpoch);
    }

    /**
     * Any model response, whether or not it updated something, clears the pending state so the
     * next makeRequest can send. lastRequest is passed so modelState can match the response to the
     * request.
     */
    public synchronized boolean glsModelQueryResponse(ProtoBuf response, long nowMillisSinceEpoch) {
        Logger.i("ModelStateManager", "Received GLS model response...");
        boolean updated = modelState.updateModelsFromGlsModelResponse(
                response, nowMillisSinceEpoch, lastRequest);
        isRequestPending = false;
        lastRequest = null;
        return updated;
    }

    /**
     * A request equal to the one in flight is not queued again, because its response is already
     * awaited. Repeats of requests already waiting are merged by the stack.
     */
    synchronized void queueRequest(ModelRequest request) {
        if (lastRequest == null || !lastRequest.equals(request)) {
            Logger.i("ModelStateManager", "Queue " + request.toString());
            requestStack.addRequest(request);
        }
    }

    /**
     * Does nothing while a request is pending or nothing is queued. Each response has to be
     * followed by another call to send the next request.
     */
    public synchronized void makeRequest() {
        if (!isRequestPending && requestStack.hasRequest()) {
            Logger.i("ModelStateManager", "Sending GLS model request");
            isRequestPending = true;
            // Kept as the expected response until glsModelQueryResponse resets it.
            lastRequest = requestStack.getNextRequest();
            os.glsModelQuery(createProtoBufRequest(lastRequest));
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Interface used to obtain cluster feature ids, levels
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Get the feature id of the Level Cluster corresponding to this mac address.
     */
    public String getLevelClusterFeatureId(
            long macAddress, long nowMillisSinceEpoch) {
        return modelState.getLevelClusterFeatureId(macAddress, nowMillisSinceEpoch);
    }

    public LevelSelector getLevelSelector(
            String levelClusterFeatureId, long nowMillisSinceEpoch, boolean requestIfNotLoaded) {
        LevelSelector levelSelector = null;
        // A model is queued only when it is absent from both memory and disk. A stored model that
        // fails to load yields null and is not requested again.
        if (modelState.hasLevelSelectorInMemoryOrDisk(levelClusterFeatureId)) {
            levelSelector = modelState.getLevelSelector(
                    levelClusterFeatureId, nowMillisSinceEpoch);
        } else if (requestIfNotLoaded) {
            // We do not have the level selector model available, so request it.
            queueRequest(ModelRequest.newLevelSelectorRequest(levelClusterFeatureId));
        }
        return levelSelector;
    }

    /**
     * Returns the level model for the level with the given feature id
     * or {@code null} if the level is unknown or unavailable.
     */
    public LevelModel getLevelModel(
            String levelFeatureId, long nowMillisSinceEpoch, boolean requestIfAbsent) {
        LevelModel levelModel = null;
        // Same rule as getLevelSelector: the model is requested only when it is absent from memory
        // and disk. Otherwise the result may be null with nothing queued.
        if (modelState.hasLevelModelInMemoryOrDisk(levelFeatureId)) {
            levelModel = modelState.getLevelModel(levelFeatureId, nowMillisSinceEpoch);
        } else if (requestIfAbsent) {
            // We do not have the requested model available, so request it.
            queueRequest(ModelRequest.newLevelRequest(levelFeatureId));
        }
        return levelModel;
    }

    ////////////////////////////////////////////////////////////////////////////
    // The following methods are used to create the protobuf to query gls for a model.
    ////////////////////////////////////////////////////////////////////////////

    private static ProtoBuf createProtoBufRequest(ModelRequest req) {
        // create a fingerprint model request protobuf
        ProtoBuf gSignalFingerprintModelRequest =
                new ProtoBuf(LocserverMessageTypes.GSIGNAL_FINGERPRINT_MODEL_REQUEST);
        // The type code comes from getGSignalFingerprintModelRequest, which throws for an unmapped
        // type before anything is built or sent.
        gSignalFingerprintModelRequest.setInt(1, getGSignalFingerprintModelRequest(req.getType()));
        gSignalFingerprintModelRequest.setString(2, req.getModelId());

        // create a gloc request element and set the fingerprint request
        ProtoBuf glocRequestElement = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST_ELEMENT);
        glocRequestElement.setProtoBuf(12, gSignalFingerprintModelRequest);
        glocRequestElement.setInt(10, 0);

        // create a gloc request(list of gloc requests) and set the above element in it
        ProtoBuf glocQuery = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST);
        // The query is nested as request inside element inside query, and holds exactly this one
        // element.
        glocQuery.addProtoBuf(4, glocRequestElement);

        return glocQuery;
    }

    // Maps the request type to the model type code sent in the request.
    private static int getGSignalFingerprintModelRequest(ModelRequest.Type type) {
        // Any type other than these two falls through to the IllegalStateException.
        switch (type) {
        case LEVEL:
            return 3;
        case LEVEL_SELECTOR:
            return 2;
        }

        throw new IllegalStateException("Programming error: unsupported request type: " + type);
    }

    public void saveState() {
        modelState.save();
    }

    public void discardOldCacheEntries(long currentTimeMillis) {
        modelState.discardOldCacheEntries(currentTimeMillis);
    }
}

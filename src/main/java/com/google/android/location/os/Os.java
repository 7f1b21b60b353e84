package com.google.android.location.os;

import com.google.android.location.activity.TravelDetectionManager;
import com.google.android.location.cache.PersistentState;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.TravelDetectionType;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import javax.crypto.SecretKey;

/**
 * Interface to OS-like capabilities.
 */
public interface Os extends Clock, FileSystem {
  /**
   * Immutable holder; both fields are final and set only by the constructor.
   */
  public final static class BuildInfo {
    public final String model;
    public final String manufacturer;

    /**
     * Arguments come manufacturer first, then model, the reverse of the field declaration order.
     */
    public BuildInfo(String manufacturer, String model) {
      this.manufacturer = manufacturer;
      this.model = model;
    }
  }

  /** Set the system alarm with the given id to wake us at the given time. */
  void alarmReset(int alarmId, long timeMillisSinceBoot);
  void alarmCancel(int alarmId);

  /** Request a cell scan */
  void cellRequestScan();

  /** Return a build info object. */
  BuildInfo getBuildInfo();

  /** Get the encryption key. */
  SecretKey getEncryptionKey() throws IOException;
  /**
   * Unlike getEncryptionKey, this declares no IOException, so callers cannot rely on that
   * exception to learn the key is unavailable.
   */
  SecretKey getEncryptionKeyOrNull();

  /** Get an executor */
  ExecutorService getExecutor();

  /** Return the amount of free memory in KB. */
  int getFreeMemoryKb();

  /** Get the last location known to the platform. */
  LocationInterface getLastKnownLocation();

  /** Returns the last reported memory for the nlp process. */
  int getNlpMemoryKb();

  /** Get the sensor cache dir location. */
  File getSensorCacheDir();

  /** Send a GLS device location query. */
  void glsDeviceLocationQuery(ProtoBuf request);

  /** Send a GLS model request. */
  void glsModelQuery(ProtoBuf request);

  /** Send a generic GLS query. */
  void glsQuery(ProtoBuf request, ProtoBuf cellularPlatformProfile);

  /** Returns whether an accelerometer is available. */
  boolean hasAccelerometer();

  /** Broadcast a location report. */
  void locationReport(NetworkLocation nlpLocation, TravelDetectionType travelType);

  /** Callback to alert that travel mode has been detected. */
  void onTravelModeDetected(TravelDetectionManager.TravelDetectionResult travelDetectionResult);

  /** Open a stream for the Metric Model resource. */
  InputStream openMetricModelRawResource();

  /** Register callbacks */
  void registerCallbacks(Callbacks callbacks);

  /** Save the state to disk now. */
  void stateCheckpoint(PersistentState state);

  /** Acquire the wake lock. */
  void wakeLockAcquire(int id);

  /** Release the wake lock. */
  void wakeLockRelease(int id);

  /** Request new WiFi scan, if needed. */
  void wifiRequestScan();
}

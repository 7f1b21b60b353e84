package com.google.android.location.internal.server;

import android.app.PendingIntent;
import android.content.ContentQueryMap;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.google.android.gsf.GoogleSettingsContract;
import com.google.android.location.NetworkProvider;
import com.google.android.location.cache.ModelState;
import com.google.android.location.data.LocatorResult;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.Position;
import com.google.android.location.data.TravelDetectionType;
import com.google.android.location.internal.ILocationListener;
import com.google.android.location.internal.NlpPackageUpdateReceiver;
import com.google.android.location.internal.NlpVersionInfo;
import com.google.android.location.os.EventLog;
import com.google.android.location.os.LocationInterface;
import com.google.android.location.os.real.RealLocation;
import com.google.android.location.os.real.RealOs;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;
import com.google.gmm.debug.Log;
import com.google.gmm.debug.SimpleLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Handler that manages the network location provider state, its listeners and location reports.
 */
class ServiceThread extends Handler
    implements NlpPackageUpdateReceiver.Listener, RealOs.LocationReceiver {

  private static final String THREAD_TAG = "gmmNlpServiceThread";

  /** Delivers callbacks on all locations received. */
  private final Listeners listeners;
  private final LocationManager locationManager;

  // Non-NULL if started.
  private RealOs os;
  private ModelState modelState;

  // Should we be running?
  private boolean enabled = false;
  // Have we migrated the state?
  private boolean migrated = false;

  // Lock used for all synchronized statements.
  private final Object lock = new Object();

  /**
   * This Map stores recently reported Locations in case clients request debug information about them.
   */
  private final LinkedHashMap<Long, Object> recentReportedLocations = new LinkedHashMap<Long, Object>(10 /* initialCapacity */) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
          // At most 10 entries are kept and the oldest inserted one is evicted first. Keys are
          // epoch times, so a later report with the same time replaces the stored value without
          // moving it in the eviction order.
          return size() > 10;
      }
  };
  // Guarded by lock.
  private EventLog eventLog;

  private final NlpVersionInfo androidNlpVersionInfo;

  private Cursor enabledCursor;
  private ContentQueryMap queryMap;
  private EnabledObserver enabledObserver;

  // Have we been created?
  private boolean created = false;

  // Tracks what period we should be running with.
  // -1 means not ever run before.
  private long osPeriodSecs = -1;

  // Whether activity detection is currently enabled on the os.
  private boolean osActivityDetectionEnabled = false;

  // Keeps track of the last location which was reported of all clients.
  private RealLocation lastKnownLocation = null;

  /**
   * Map intervals at which location is delivered vs. time during which it was at those intervals.
   */
  Map<Integer, Long> periodTracker = new HashMap<Integer, Long>(10 /* initialCapacity */);
  /** The time at which we started delivering locations at the current interval. */
  private long lastPeriodStartTimeMillis = -1;

  private final Context context;

  ServiceThread(Context context, Looper looper) {
    super(looper);
    this.context = context;
    killClientLibLogging();

    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    // Set up the Android NLP info based on the ones passed in.
    androidNlpVersionInfo = NlpVersionInfo.getNlpVersionInfo(NlpVersionInfo.NlpApk.ANDROID,
      context);
    listeners = new Listeners(androidNlpVersionInfo.releaseVersion);
  }

  public void setEventLog(EventLog eventLog) {
    synchronized (lock) {
      this.eventLog = eventLog;
    }
  }

  /**
   * Silences the logging of the client-lib by raising the activation level of its logger
   * via reflection.
   */
  private static final void killClientLibLogging() {
    Throwable error = null;
    try {
      // If the field name is not present, the exception is only logged and construction continues.
      Field logLevel = SimpleLogger.class.getDeclaredField("activationLevel");
      logLevel.setAccessible(true);
      logLevel.setInt(Log.getLogger(), 7);
    } catch (NoSuchFieldException e) {
      error = e;
    } catch (IllegalAccessException e) {
      error = e;
    }
    if (error != null) {
      Logger.d(THREAD_TAG, "Exception while modifying log-level: " + error);
    }
  }

  @Override
  public void handleMessage(Message message) {
    // Migrate the persisted state once, on this handler's thread.
    if (!migrated) {
      migrated = true;
      RealOs.migrateState(context);
    }

    switch (message.what) {
      case 1: // Refresh state.
        updateState();
        break;
      case 2: // Start or stop.
        synchronized (lock) {
          startOrStopLocked();
        }
        break;
    }
  }

  /**
   * Is the location provider enabled in Android settings?
   */
  private final boolean locationProviderEnabled(Context context) {
    return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  /**
   * Has the user opted in to network location in Google Settings?
   */
  private final boolean locationServicesUserAgreed(Context context) {
    // Only an exact 1 counts as opted in; a missing setting reads as -1.
    return (1 == GoogleSettingsContract.Partner.getInt(context.getContentResolver(),
                                "network_location_opt_in", -1));
  }

  /**
   * Decide whether to stop ourselves all-together, or whether to continue running with 0
   * clients.
   */
  private void startOrStopLocked() {
    Logger.d(THREAD_TAG, androidNlpVersionInfo.toString());

    // Is the network provider active?
    if (locationProviderEnabled(context)) {
      Logger.d(THREAD_TAG, "This NLP should run continuously.");
      // stopService does not end the service while clients are still bound, so it keeps running
      // until they leave.
      context.startService(androidNlpVersionInfo.intent);
    } else {
      Logger.d(THREAD_TAG, "This NLP should stop in the absence of clients.");
      context.stopService(androidNlpVersionInfo.intent);
    }
  }

  /**
   * Check whether we are enabled, the user has a cursor into their preferences to
   * be able to change it and we have an {@link RealOs}. If we're enabled but we
   * don't have an {@link RealOs}, let's make one. If we are not enabled
   * but there is one, let's destroy it.
   */
  private void updateState() {
    boolean shouldBeRunning = created && locationProviderEnabled(context);
    // Without a cursor the opt-in cannot be tracked, so the NLP stays disabled.
    boolean shouldBeEnabled = (enabledCursor != null && locationServicesUserAgreed(context));
    synchronized(lock) {
      // Deactivation is reported before the RealOs is torn down, and activation only after a new
      // one is built, so listeners are never told the NLP is enabled while no RealOs exists.
      if (!shouldBeEnabled && enabled != shouldBeEnabled) {
          Logger.d(THREAD_TAG, "Sending NLP deactivated msg");
          enabled = shouldBeEnabled;
          listeners.reportEnabled(context, shouldBeEnabled);
      }
    }

    if (shouldBeEnabled && os == null) {
      synchronized (lock) {
        // Skip if we were explicitly destroyed.
        if (created) {
          Logger.d(THREAD_TAG, "Creating RealOs");
          os = new RealOs(context, eventLog, this /*LocationReceiver*/);
          modelState = ModelState.create(os);
          new NetworkProvider(os, os.getNlpParamsState(), modelState);
          updatePeriodLocked(true /*forceDispatch*/);
          updateActivityDetectionEnabledLocked();
        }
      }
    } else if (!shouldBeEnabled && os != null) {
      Logger.d(THREAD_TAG, "Destroying RealOs");
      os.quit(shouldBeEnabled);
      // The join runs outside lock because the os holds this object as its LocationReceiver, and
      // locationReport takes lock; holding lock here could block the os thread while it is being
      // joined.
      os.join();
      synchronized (lock) {
        os = null;
        lastKnownLocation = null;
        // -1 never equals a real period, so the first update after a new RealOs is built always
        // differs from it.
        osPeriodSecs = -1;
        osActivityDetectionEnabled = false;
      }
    }

    synchronized (lock) {
      if (shouldBeEnabled && enabled != shouldBeEnabled) {
        Logger.d(THREAD_TAG, "Sending NLP activated msg");
        enabled = shouldBeEnabled;
        listeners.reportEnabled(context, shouldBeEnabled);
        // Announce that the NLP has been restarted.
        context.sendBroadcast(new Intent("com.google.android.location.internal.server.ACTION_RESTARTED"));
      }
    }

    // While the service runs disabled (the user has not agreed), persisted state and cache files
    // are deleted on every refresh; what the destroy saved stays for the next start.
    if (!enabled && created) {
      RealOs.deleteState(context);
      if (modelState != null) {
        modelState.deleteCacheFiles();
      }
    }

    // If we've gotten this far then we can check if we should be shutting down our service
    if (!shouldBeRunning) {
      Logger.d(THREAD_TAG, "Destroying our service");
      context.stopService(androidNlpVersionInfo.intent);
    }

  }

  public void createService() {
    synchronized (lock) {
      NlpPackageUpdateReceiver.addListener(this);
      created = true;
      if (enabledCursor == null) {
        Logger.d(THREAD_TAG, "start monitoring enabled");
        ContentResolver contentResolver = context.getContentResolver();
        enabledCursor = contentResolver.query(GoogleSettingsContract.Partner.CONTENT_URI,
            null /* projection */, "(name=?)",
            new String[] { "network_location_opt_in" }, null /* sort order */);
        if (enabledCursor != null) {
          queryMap = new ContentQueryMap(enabledCursor, "name", true /* keep-updated */,
              this);
          enabledObserver = new EnabledObserver();
          queryMap.addObserver(enabledObserver);
        } else {
          Logger.e(THREAD_TAG, "Couldn't get a cursor to track opt in; disabling service.");
        }
      }
      // The refresh is posted so updateState runs on this handler's thread rather than the
      // caller's.
      Message.obtain(this, 1 /* refresh state */).sendToTarget();
      startOrStopLocked();
    }
  }

  public void destroyService() {
    synchronized (lock) {
      NlpPackageUpdateReceiver.removeListener(this);
      created = false;
      if (enabledCursor != null) {
        Logger.d(THREAD_TAG, "stop monitoring enabled");
        // The observer is removed before the map and cursor are closed, so no update runs against
        // a closed cursor.
        queryMap.deleteObserver(enabledObserver);
        queryMap.close();
        enabledCursor.close();
        enabledObserver = null;
        queryMap = null;
        enabledCursor = null;
      }
      if (os != null) {
        os.quit(true /*destroy*/);
      }
      // The refresh sees a null enabledCursor, so updateState takes the destroy branch, joins the
      // quit RealOs and clears os and its period and activity state.
      Message.obtain(this, 1 /* refresh state */).sendToTarget();
      startOrStopLocked();
    }
  }

  public void addLocationListener(ILocationListener listener, int periodSecs, int maxLastKnownLocationSecs) {
    long maxLastKnownLocationMillis = maxLastKnownLocationSecs * 1000L;
    synchronized (lock) {
      Logger.d(THREAD_TAG, "adding listener " + listener + " with period " + periodSecs);
      // -1 means no cached location is wanted: nothing is reported and the Android NLP is not
      // queried.
      if (maxLastKnownLocationSecs != -1) {
        updateLastKnownUsingAndroidNlpIfNeeded(maxLastKnownLocationMillis);
        if (lastKnownLocation != null &&
            RealOs.sinceBootMillis() - lastKnownLocation.getTimeSinceBoot() <= maxLastKnownLocationMillis) {
          // Report most recent location using last known.
          Logger.d(THREAD_TAG, "reporting last known " + lastKnownLocation.toString());
          try {
            // The callback runs while lock is held. A RemoteException means the client is gone, so
            // it is neither added nor allowed to change the period.
            listener.onLocationChanged(lastKnownLocation.getLocation());
          } catch (RemoteException e) {
            Logger.d(THREAD_TAG, "not adding new listener");
            // This listener has died; not adding this listener and don't need to set a new period.
            return;
          }
        }
      }
      // Periods are floored at 5 seconds; a request for 1 second is stored as 5.
      listeners.add(listener, Math.max(periodSecs, 5));
      updatePeriodLocked(true /*forceDispatch*/);
    }
  }

  public void addLocationPendingIntent(PendingIntent intent, int periodSecs, boolean needsDebugInfo) {
    synchronized (lock) {
      Logger.d(THREAD_TAG, "adding pendingIntent " + intent + " with period " + periodSecs);
      listeners.addLocationPendingIntent(context, intent,
          Math.max(periodSecs, 5),
          null /*lastKnownLocation*/, needsDebugInfo);
      updatePeriodLocked(true /*forceDispatch*/);
    }
  }

  public void addActivityPendingIntent(PendingIntent intent) {
    synchronized (lock) {
      Logger.d(THREAD_TAG, "adding activity pendingIntent " + intent);
      listeners.addActivityPendingIntent(context, intent);
      updateActivityDetectionEnabledLocked();
    }
  }

  /**
   * Ensures activity detection is enabled if we have clients asking for activity information.
   */
  private void updateActivityDetectionEnabledLocked() {
    // Activity detection is toggled only on change; destroying the RealOs resets the flag so a new
    // one is set up again.
    boolean enabled = listeners.getActivityListenerCount() > 0;
    Logger.d(THREAD_TAG, "updateActivityEnabled: " + os + " os: " + osActivityDetectionEnabled + " new:" + enabled);
    if (os != null && enabled != osActivityDetectionEnabled) {
      os.setActivityDetectionEnabled(enabled);
      osActivityDetectionEnabled = enabled;
    }
  }

  /** Ensures the os is running at the minimum interval. */
  private void updatePeriodLocked(boolean forceDispatch) {
    int periodSecs = listeners.getMinPeriodSecs();
    // setPeriod is sent only when forced or when the minimum period changed, and only while a
    // RealOs exists.
    if ((forceDispatch || (periodSecs != osPeriodSecs)) && os != null) {
      os.setPeriod(periodSecs, forceDispatch);
    }

    // Do book-keeping for some stats.
    long currentSinceBootTimeMillis = RealOs.sinceBootMillis();
    if (lastPeriodStartTimeMillis == -1) {
      lastPeriodStartTimeMillis = currentSinceBootTimeMillis;
    } else {
      // The time since the last call is added under the current minimum period.
      long elapsedMillis = currentSinceBootTimeMillis - lastPeriodStartTimeMillis;
      lastPeriodStartTimeMillis = currentSinceBootTimeMillis;
      Long existingDurationMillis = periodTracker.get(periodSecs);
      if (existingDurationMillis == null) {
        // At most 10 distinct periods are tracked; time for further new periods is dropped.
        if (periodTracker.size() < 10) {  // Bound the size.
          periodTracker.put(periodSecs, elapsedMillis);
        }
      } else {
        periodTracker.put(periodSecs, existingDurationMillis + elapsedMillis);
      }
    }
    osPeriodSecs = periodSecs;
  }

  /** Outputs stats regarding client use of LocationService intervals. */
  public void addLocationListenerStats(PrintWriter out) {
    synchronized(lock) {
      out.println("NLP-Period is currently " + osPeriodSecs);
      for (Integer interval : periodTracker.keySet()) {
        Long duration = periodTracker.get(interval);
        // If this is the currently running client, report time spent up to this point as well
        if (osPeriodSecs == interval) {
          // The current period's entry also gets the time since its last update, which is not yet
          // in the map.
          duration += RealOs.sinceBootMillis() - lastPeriodStartTimeMillis;
        }
        out.println("NLP-Period interval "
          + ((interval == Integer.MAX_VALUE) ? "<no-client>" : interval)
          + ", " + "duration was " + duration / 1000 + " seconds");
      }
    }
   }

  /**
   * Obtains and sets lastKnownLocation from Android NLP if the stored {@link #lastKnownLocation}
   * is missing or older than the given age.
   */
  private void updateLastKnownUsingAndroidNlpIfNeeded(long maxLastKnownLocationMillis) {
    if (lastKnownLocation != null && (RealOs.sinceBootMillis() - lastKnownLocation.getTimeSinceBoot()) <= maxLastKnownLocationMillis) {
      return;
    }
    Location androidNlpLastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    // This age uses epoch time because the Android fix carries only wall-clock time; the stored
    // location's age uses since-boot time.
    if (androidNlpLastKnownLocation != null
        && (RealOs.sinceEpochMillis() - androidNlpLastKnownLocation.getTime()) <= maxLastKnownLocationMillis) {
      Logger.d(THREAD_TAG, "Using lastKnownLocation of Android NLP");
      // The Android fix is stamped in epoch ms, so subtracting boot time gives since-boot ms; for
      // example, boot at 1,000,000 and a fix at 1,060,000 give 60,000.
      lastKnownLocation = new RealLocation(androidNlpLastKnownLocation, androidNlpLastKnownLocation.getTime() - RealOs.bootTimeMillis(), 0);
      recentReportedLocations.put(lastKnownLocation.getLocation().getTime(), lastKnownLocation);
    }
  }

  public void removeLocationListener(ILocationListener listener) {
    synchronized (lock) {
      Logger.d(THREAD_TAG, "removing listener");
      listeners.remove(listener);
      updatePeriodLocked(false /*forceDispatch*/);
    }
  }

  public Object getReportedLocation(Location clientLocation) {
    synchronized (lock) {
      // Lookup needs the exact epoch time of a reported location. The value is either a
      // NetworkLocation or a RealLocation from the Android NLP.
      return recentReportedLocations.get(clientLocation.getTime());
    }
  }

  void signalRmiRequest(NetworkLocation nlpLocation) {
    synchronized (lock) {
      if (os != null) {
        os.signalRmiRequest(nlpLocation);
      }
    }
  }

  /**
   * Create serialized protobuffer with debug information for NLP results mentioning the passed in
   * information.
   */
  byte[] getLocationDebugInfo(Location resultLocation, Object locationDebugInfo,
      String eventLogDebugString /* Optional */, boolean cellIncludeHistory) {
    ProtoBuf request = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST_ELEMENT);
    ProtoBuf nlpDebug = new ProtoBuf(LocserverMessageTypes.NLP_ELEMENT_APP_DATA);
    if (eventLogDebugString != null) {
      nlpDebug.setString(5, eventLogDebugString);
    }
    ProtoBuf location = new ProtoBuf(LocserverMessageTypes.GLOCATION);
    request.setProtoBuf(3, location);
    if (resultLocation.hasAccuracy()) {
      location.setInt(3, (int) resultLocation.getAccuracy());
    }
    ProtoBuf latLng = new ProtoBuf(LocserverMessageTypes.GLAT_LNG);
    // Degrees are scaled by 1e7 and truncated toward zero; 37.4219999 gives 374219999. Plus or
    // minus 180 degrees still fits in an int.
    latLng.setInt(1, (int) (resultLocation.getLatitude() * 1E7));
    latLng.setInt(2, (int) (resultLocation.getLongitude() * 1E7));
    location.setProtoBuf(1, latLng);
    // Field 6 records the location source: 0 none, 1 cell, 2 wifi, 3 locator result, 4 location.
    if (locationDebugInfo == null) {
      nlpDebug.setInt(6, 0);
    } else if (locationDebugInfo instanceof NetworkLocation) {
      NetworkLocation nlpLocation = (NetworkLocation) locationDebugInfo;
      // Add to nlpDebug which source it was.
      if (nlpLocation.bestResult == nlpLocation.cellResult) {
        nlpDebug.setInt(6, 1);
      } else if (nlpLocation.bestResult == nlpLocation.wifiResult) {
        nlpDebug.setInt(6, 2);
      }
      // Add all the available source information to the GlocRequestElement, which represent cell
      // and wifis.
      long bootTime = RealOs.bootTimeMillis();
      if (nlpLocation.cellResult != null && nlpLocation.cellResult.cellStatus != null) {
        nlpLocation.cellResult.cellStatus.addToRequestElement(request, bootTime,
            cellIncludeHistory);
      }
      if (nlpLocation.wifiResult != null && nlpLocation.wifiResult.wifiScan != null) {
        ProtoBuf wifiProto = nlpLocation.wifiResult.wifiScan.createWifiProfile(
            bootTime, false);
        request.setProtoBuf(2, wifiProto);
      }
    } else if (locationDebugInfo instanceof LocatorResult) {
      nlpDebug.setInt(6, 3);
    } else if (locationDebugInfo instanceof Location) {
      nlpDebug.setInt(6, 4);
    }

    byte[] result = null;
    try {
      // Field 7 holds the serialized nlpDebug. On IOException the result stays null, and callers
      // must handle that.
      request.addBytes(7, nlpDebug.toByteArray());
      request.addInt(6, 2);
      result = request.toByteArray();
    } catch (IOException e) {
      Logger.e(THREAD_TAG, "getLocationDebugInfo", e);
    }
    return result;
  }

  @Override
  public void nlpPackageUpdated() {
    synchronized (lock) {
      // Posted so that start or stop runs on this handler's thread.
      Message.obtain(this, 2 /* start or stop */).sendToTarget();
    }
  }

  @Override
  public void locationReport(NetworkLocation nlpLocation, TravelDetectionType detectedTravelType) {
    Location glmLocation = createLocation(nlpLocation.bestResult);
    // Both locations hold the same fix; only glpLocation gets the debug protobuf, and it is the
    // one kept as lastKnownLocation.
    Location glpLocation = new Location(glmLocation);
    Bundle glpExtras = createExtras(glmLocation, nlpLocation, detectedTravelType,
        true /*includeDebugInfo*/);
    Bundle glmExtras = createExtras(glmLocation, nlpLocation, detectedTravelType,
        false /*includeDebugInfo*/);
    glmLocation.setExtras(glmExtras);
    glpLocation.setExtras(glpExtras);
    synchronized (lock) {
      listeners.reportLocation(context, glmLocation, glpLocation);
      lastKnownLocation =
          new RealLocation(glpLocation, glmLocation.getTime() - RealOs.bootTimeMillis(), 0);
      // Buffer debug information about this location in case the client requests it.
      recentReportedLocations.put(
          lastKnownLocation.getLocation().getTime(), nlpLocation);
      Logger.d(THREAD_TAG, "reporting " + glmLocation.toString());
      updatePeriodLocked(false /*forceDispatch*/);
    }
  }

  @Override
  public LocationInterface getLastKnownLocation() {
    synchronized (lock) {
      return lastKnownLocation;
    }
  }

  /** Converts the internal location const to an Android location */
  private Location createLocation(LocatorResult result) {
    Location location = new Location(LocationManager.NETWORK_PROVIDER);
    Position position = result.position;
    location.setLatitude(position.latE7/1e7);
    location.setLongitude(position.lngE7/1e7);
    // Accuracy goes from mm to m with a floor of 1 m; 500 mm gives 0.5, reported as 1.0.
    float accuracyM = position.accuracyMm/1000.0f;
    location.setAccuracy(Math.max(1.0f, accuracyM));

    // reportTime is in ms since boot; adding the boot epoch time gives wall-clock time.
    location.setTime(result.reportTime + RealOs.bootTimeMillis());
    // The reportTime is in milliseconds since boot; convert it to nanoseconds for the elapsed
    // realtime.
    location.setElapsedRealtimeNanos(result.reportTime * 1000000L);
    return location;
  }

  /** Builds the {@link Bundle} of NetworkProvider-specific extras */
  private Bundle createExtras(Location location, NetworkLocation nlpLocation, TravelDetectionType detectedTravelMode,
      boolean includeDebugInfo) {
    Bundle extras = new Bundle();
    LocatorResult bestResult = nlpLocation.bestResult;
    // Server results carry only their source, with no debug protobuf or location type.
    if (bestResult == nlpLocation.glsResult) {
      extras.putString("networkLocationSource", "server");
    } else {
      if (includeDebugInfo) {
        // Attach debug information for results that did not come from the server.
        byte[] debugInfo = getLocationDebugInfo(location, nlpLocation, null /* eventLogDebugString */,
            false /* cellIncludeHistory */);
        if (debugInfo != null) {
          extras.putByteArray("dbgProtoBuf", debugInfo);
        }
      }
      extras.putString("networkLocationSource", "cached");
      // Send the location type for locations from cache.
      if (bestResult == nlpLocation.cellResult) {
        extras.putString("networkLocationType", "cell");
      } else if (bestResult == nlpLocation.wifiResult) {
        extras.putString("networkLocationType", "wifi");
        // There was a wifi result, add the wifi level information, if available.
        if (nlpLocation.wifiResult.position != null && nlpLocation.wifiResult.position.levelId != null) {
          extras.putString("levelId", nlpLocation.wifiResult.position.levelId);
        }
        if (nlpLocation.wifiResult.position != null &&
            nlpLocation.wifiResult.position.levelNumberE3 != Integer.MIN_VALUE) {
          extras.putInt("levelNumberE3", nlpLocation.wifiResult.position.levelNumberE3);
        }
      }
    }
    if (detectedTravelMode != null && detectedTravelMode != TravelDetectionType.UNKNOWN) {
      extras.putString("travelState", detectedTravelMode.name().toLowerCase());
    }
    // Provide a copy of the raw location.
    extras.putParcelable("noGPSLocation", new Location(location));
    return extras;
  }

  private final class EnabledObserver implements Observer {
    @Override
    public void update(Observable observable, Object parameter) {
      updateState();
    }
  }
}

/*
 * Wires the network location stack together and routes Os events into it. The constructor builds
 * each component and passes the same Os, PersistentState, SeenDevicesCache, Stats and
 * CellScreenTracker instances to the ones that need them, so they all work on shared state. It
 * then registers itself to receive Os callbacks. Most callbacks are forwarded to the
 * NetworkLocator. Cell and screen events also update the tracker, alarms are dispatched by id, and
 * activity events go to the scheduler. Persisted state is loaded in initialize and saved in quit
 * only while NLP is enabled.
 */
package com.google.android.location;

import com.google.android.location.activity.ActivityDetectionScheduler;
import com.google.android.location.activity.SensorRateUtil;
import com.google.android.location.activity.TravelDetectionManager;
import com.google.android.location.cache.CacheUpdater;
import com.google.android.location.cache.ModelState;
import com.google.android.location.cache.PersistentState;
import com.google.android.location.cache.SeenDevicesCache;
import com.google.android.location.clientlib.NlpActivity;
import com.google.android.location.data.CellScreenTracker;
import com.google.android.location.data.CellState;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.WifiScan;
import com.google.android.location.localizer.ModelStateManager;
import com.google.android.location.os.Callbacks;
import com.google.android.location.os.NlpParametersState;
import com.google.android.location.os.Os;
import com.google.gmm.common.io.protocol.ProtoBuf;

/**
 * Implementation of the NetworkProvider API that collects cell and Wi-Fi
 * measurements, gets locations from GLS and performs local localization when
 * possible.
 */
public class NetworkProvider implements Callbacks {

  final NetworkLocator locator;
  final PersistentState state;
  final Os os;
  final Stats stats;
  final SeenDevicesCache seenDevicesCache;
  final CellScreenTracker tracker;
  final CacheUpdater cacheUpdater;
  final ModelState modelState;
  final ActivityDetectionScheduler activityDetectionScheduler;

  /**
   * Constructor of NetworkProvider.
   *
   * @param os the abstract Os instance on top of which this class runs.
   */
  public NetworkProvider(Os os, NlpParametersState nlpParameters, ModelState modelState) {
    this.os = os;
    // The persistent state is stamped with the boot-relative clock at construction time, before
    // any saved contents are loaded in initialize.
    state = new PersistentState(nlpParameters, os.millisSinceBoot());
    seenDevicesCache = new SeenDevicesCache(os, nlpParameters);
    cacheUpdater = new CacheUpdater(os, state, seenDevicesCache, nlpParameters);
    this.modelState = modelState;
    ModelStateManager modelStateManager = new ModelStateManager(os, modelState);
    stats = new Stats(os, state, seenDevicesCache);
    tracker = new CellScreenTracker();
    // The locator receives the same state, cache, stats and tracker objects used elsewhere here,
    // so updates made by the cache updater or tracker are seen through these shared references.
    locator = new NetworkLocator(os, state, seenDevicesCache, modelStateManager, stats, tracker);
    activityDetectionScheduler = new ActivityDetectionScheduler(os, new SensorRateUtil(os));
    // Registration comes after every field is assigned, so a callback delivered from here on finds
    // all components built.
    os.registerCallbacks(this);
  }

  @Override
  public void initialize() {
    state.load(os);
    if (seenDevicesCache != null) {
      seenDevicesCache.load();
    }
    if (cacheUpdater != null) {
      cacheUpdater.initialize();
    }
    // Stats are reset only after the persistent state and cache have been loaded, using the
    // current boot-relative time as the new start.
    stats.reset(os.millisSinceBoot());
    if(modelState != null) {
      modelState.load();
    }
  }

  @Override
  public void quit(boolean isNlpEnabled) {
    // When NLP is disabled nothing is written, so the state saved on the last enabled quit is what
    // the next initialize loads.
    if (isNlpEnabled) {
      state.save(locator.os);
      if(modelState != null) {
        modelState.save();
      }
    }
  }

  @Override
  public void setPeriod(int periodSec, boolean isFirstFix) {
    locator.setPeriod(periodSec, isFirstFix);
  }

  @Override
  public void alarmRing(int id) {
    // Alarm ids select the owner: 0 goes to the locator, 1 to the cache updater and 2 to the
    // activity scheduler; any other id is ignored.
    switch (id) {
      case 0:
        locator.alarmRing();
        break;
      case 1:
        if (cacheUpdater != null) {
          cacheUpdater.alarmRing(id);
        }
        break;
      case 2:
        activityDetectionScheduler.alarmRing(id);
    }
  }

  @Override
  public void cellScanResults(CellState cellState) {
    // The tracker records the new tower with the boot-relative time before the locator handles the
    // scan.
    tracker.setCurrentCellTower(cellState, os.millisSinceBoot());
    locator.cellScanResults(cellState);
  }

  @Override
  public void cellSignalStrength(int signalStrength) {
    locator.cellSignalStrength(signalStrength);
    tracker.setCurrentCellTowerSignalStrength(signalStrength, os.millisSinceBoot());
  }

  @Override
  public void glsQueryResponse(ProtoBuf response) {
    locator.glsQueryResponse(response);
  }

  @Override
  public void wifiScanResults(WifiScan wifiScan) {
    locator.wifiScanResults(wifiScan);
  }

  @Override
  public void wifiStateChanged(boolean isEnabled) {
    locator.wifiStateChanged(isEnabled);
  }

  /**
   * Battery events are accepted but not acted on.
   */
  @Override
  public void batteryChanged(int batteryLevel, int plugged, boolean present) {
  }

  @Override
  public void screenStateChanged(boolean isScreenOn) {
    // The tracker timestamps the screen change with the boot-relative clock, and the scheduler is
    // told as well.
    tracker.setScreenState(isScreenOn, os.millisSinceBoot());
    activityDetectionScheduler.screenStateChanged(isScreenOn);
  }

  @Override
  public void airplaneModeChanged(boolean enabled) {
    locator.airplaneModeChanged(enabled);
  }

  /**
   * Requests of this kind are ignored.
   */
  @Override
  public void signalRmiRequest(NetworkLocation location) {
  }

  @Override
  public void glsModelQueryResponse(ProtoBuf response) {
    locator.glsModelQueryResponse(response);
  }

  @Override
  public void glsDeviceLocationResponse(ProtoBuf response) {
    // Device location responses go only to the cache updater, not to the locator.
    if (cacheUpdater != null) {
      cacheUpdater.glsDeviceLocationResponse(response);
    }
  }

  @Override
  public void onTravelModeDetected(TravelDetectionManager.TravelDetectionResult result) {
    activityDetectionScheduler.travelModeDetected(result);
  }

  /**
   * Detected activities are ignored; only travel-mode results and enable changes reach the
   * scheduler.
   */
  @Override
  public void onActivityDetected(NlpActivity result) {}

  @Override
  public void onActivityDetectionEnabled(boolean enabled) {
    activityDetectionScheduler.activityDetectionEnabledChanged(enabled);
  }

  @Override
  public void dataNetworkChanged(boolean isConnected, boolean isRoaming) {}

  /**
   * Parameter changes are ignored; components keep the parameters they received at construction.
   */
  @Override
  public void nlpParametersStateChanged(NlpParametersState nlpParameters) {
  }
}

/*
 * Declares the events the Os delivers to the location backend. Because all of them run on one
 * callback thread, an implementation sees them one at a time and in delivery order, between one
 * initialize and one quit, and needs no locking among them.
 */
package com.google.android.location.os;

import com.google.android.location.activity.TravelDetectionManager;
import com.google.android.location.clientlib.NlpActivity;
import com.google.android.location.data.CellState;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.WifiScan;
import com.google.gmm.common.io.protocol.ProtoBuf;

/**
 * Events from the {@link Os} to the location backend. All of them are called on the single
 * callback thread.
 */
public interface Callbacks {
  /** Called once when the callback thread starts, before any other callback. */
  void initialize();

  /** Called once when the callback thread quits; the state is saved when isNlpEnabled. */
  void quit(boolean isNlpEnabled);

  void setPeriod(int periodSec, boolean isFirstFix);

  void alarmRing(int id);

  /** cellState is null when there is no cell location. */
  void cellScanResults(CellState cellState);

  void cellSignalStrength(int signalStrength);

  /** response is null when the query failed. */
  void glsQueryResponse(ProtoBuf response);

  void wifiScanResults(WifiScan wifiScan);

  void wifiStateChanged(boolean isEnabled);

  void batteryChanged(int batteryLevel, int plugged, boolean present);

  void screenStateChanged(boolean isScreenOn);

  void airplaneModeChanged(boolean enabled);

  void signalRmiRequest(NetworkLocation location);

  void glsModelQueryResponse(ProtoBuf response);

  void glsDeviceLocationResponse(ProtoBuf response);

  void onTravelModeDetected(TravelDetectionManager.TravelDetectionResult result);

  void onActivityDetected(NlpActivity result);

  void onActivityDetectionEnabled(boolean enabled);

  void dataNetworkChanged(boolean isConnected, boolean isRoaming);

  void nlpParametersStateChanged(NlpParametersState nlpParameters);
}

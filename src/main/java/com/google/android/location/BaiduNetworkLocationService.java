/*
 * Bound Android service that hands binding clients one of two provider binders, chosen by the
 * intent action. Network-location actions get the binder of a shared NetworkLocationProvider
 * instance, and geocoding actions get the binder of a GeocodeProvider created per bind. Each
 * provider is kept in a field so onDestroy can release it.
 */
package com.google.android.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.location.sdk.common.ServiceInitializer;

public class BaiduNetworkLocationService extends Service
{
  private static final String TAG = "BaiduNetworkLocationService";
  private static boolean debugLog = true;
  private NetworkLocationProvider networkProvider = null;
  private GeocodeProvider geocodeProvider = null;

  public IBinder onBind(Intent intent)
  {
    String action = intent.getAction();
    if (debugLog)
      Log.i(TAG, "receive action: " + action);
    if (debugLog)
      Log.e(TAG, "onBind");
    ServiceInitializer.init(this);
    IBinder binder = null;
    // Three action strings select the network provider; NetworkLocationProvider.init must run
    // before getInstance, which returns the instance held by that class.
    if (("com.google.android.location.NetworkLocationProvider".equals(action)) || ("com.baidu.bms.location.BaiduNetworkLocationProvider".equals(action)) || ("com.android.location.service.NetworkLocationProvider".equals(action)))
    {
      if (debugLog)
        Log.d(TAG, "onBind, return action: " + action);
      NetworkLocationProvider.init(getApplicationContext());
      this.networkProvider = NetworkLocationProvider.getInstance();
      binder = this.networkProvider.getBinder();
    }
    else if (("com.google.android.location.GeocodeProvider".equals(action)) || ("com.baidu.bms.location.BaiduGeocodeProvider".equals(action)))
    {
      if (debugLog)
        Log.d(TAG, "onBind, return action: " + action);
      // A new GeocodeProvider is built on every geocode bind, replacing any earlier reference.
      this.geocodeProvider = new GeocodeProvider(this);
      binder = this.geocodeProvider.getBinder();
    }
    else if (debugLog)
    {
      Log.w(TAG, "onBind, unknown action: " + action);
    }
    // Null for an unknown action gives the client no binder.
    return binder;
  }

  public void onCreate()
  {
    if (debugLog)
      Log.e("onCreate", "BaiduNetworkLocationService onCreate");
    ServiceInitializer.init(this);
    super.onCreate();
  }

  public void onDestroy()
  {
    // Only the network provider gets an explicit destroy; the geocode provider is just dropped.
    if (this.networkProvider != null)
    {
      this.networkProvider.destroy();
      this.networkProvider = null;
    }
    if (this.geocodeProvider != null)
      this.geocodeProvider = null;
  }
}

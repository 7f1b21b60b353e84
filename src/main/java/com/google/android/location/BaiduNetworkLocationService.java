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

  public IBinder onBind(Intent paramIntent)
  {
    String str = paramIntent.getAction();
    if (debugLog)
      Log.i(TAG, "receive action: " + str);
    if (debugLog)
      Log.e(TAG, "onBind");
    ServiceInitializer.init(this);
    IBinder localBinder = null;
    // Any of these three action names binds the network provider; the next branch accepts two
    // names for the geocoder.
    if (("com.google.android.location.NetworkLocationProvider".equals(str)) || ("com.baidu.bms.location.BaiduNetworkLocationProvider".equals(str)) || ("com.android.location.service.NetworkLocationProvider".equals(str)))
    {
      if (debugLog)
        Log.d(TAG, "onBind, return action: " + str);
      // The provider is initialised before its binder is handed to the client.
      NetworkLocationProvider.init(getApplicationContext());
      this.networkProvider = NetworkLocationProvider.getInstance();
      localBinder = this.networkProvider.getBinder();
    }
    else if (("com.google.android.location.GeocodeProvider".equals(str)) || ("com.baidu.bms.location.BaiduGeocodeProvider".equals(str)))
    {
      if (debugLog)
        Log.d(TAG, "onBind, return action: " + str);
      this.geocodeProvider = new GeocodeProvider(this);
      localBinder = this.geocodeProvider.getBinder();
    }
    else if (debugLog)
    {
      Log.w(TAG, "onBind, unknown action: " + str);
    }
    // Stays null for any other action, including a null one, because equals on a constant string
    // never matches null.
    return localBinder;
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
    // Only the network provider is torn down; the geocoder reference is simply cleared.
    if (this.networkProvider != null)
    {
      this.networkProvider.destroy();
      this.networkProvider = null;
    }
    if (this.geocodeProvider != null)
      this.geocodeProvider = null;
  }
}

package com.google.android.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.location.os.real.GlsClient;

/**
 * NetworkLocationService hosts the network location provider and exposes its binder.
 */
public class NetworkLocationService extends Service {
  private NetworkLocationProvider mProvider;

  /* Lifecycle methods */

  @Override
  public void onCreate() {
    // Must run before any bind, because getInstance() returns null until init.
    NetworkLocationProvider.init(this.getApplicationContext());
    GlsClient.init(this.getApplicationContext());
  }

  /**
   * Bind the service. The provider's IBinder object will be returned
   */
  @Override
  public IBinder onBind(Intent intent) {
    synchronized (this) {
      if (mProvider == null) {
        // Fetched on first bind and reused for later binds.
        mProvider = NetworkLocationProvider.getInstance();
      }
      return mProvider.getBinder();
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    synchronized (this) {
      if (mProvider != null) {
        mProvider.onDisable();
      }
    }
    // Returning false means onRebind is never used, so every bind goes through onBind.
    return false;
  }

  @Override
  public void onDestroy() {
    synchronized (this) {
      // Only this reference is dropped; the static singleton survives a later init.
      mProvider = null;
    }
  }
}

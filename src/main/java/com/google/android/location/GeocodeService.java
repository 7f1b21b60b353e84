package com.google.android.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.location.os.real.GlsClient;

/**
 * A service that provides access to the GeocodeProvider.
 */
public class GeocodeService extends Service {

  /*
   * Instance members
   */

  private GeocodeProvider mProvider;

  /*
   * Instance methods
   */

  @Override
  public void onCreate() {

    // Initialize singleton objects
    NetworkLocationProvider.init(getApplicationContext());
    GlsClient.init(getApplicationContext());
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Shares this lock with onDestroy, so a bind never races the clear; the first bind creates the
    // provider and later binds reuse its binder.
    synchronized (this) {
      if (mProvider == null) {
        mProvider = new GeocodeProvider();
      }
      return mProvider.getBinder();
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // onRebind is not requested.
    return false;
  }

  @Override
  public void onDestroy() {
    synchronized (this) {
      // A bind after this point creates a fresh provider.
      mProvider = null;
    }
  }
}

// Stand-in for the unbundled location-provider library (com.android.location.provider): the base
// of a location provider, serving Android 15's android.location.provider.ILocationProvider binder.
package com.android.location.provider;

import android.location.Location;
import android.location.provider.ILocationProvider;
import android.location.provider.ILocationProviderManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.WorkSource;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * The binder keeps the manager the platform gives it and tells it the provider's properties;
 * requests from the platform reach {@link #onSetRequest}, locations from
 * {@link #reportLocation} go to the manager, and a dump of the binder reaches {@link #onDump}.
 * The Android 15 binder has no call for enabling, disabling or status, so onEnable, onDisable,
 * onGetStatus and onGetStatusUpdateTime are left to the provider's own code.
 */
public abstract class LocationProviderBase {
  private final String mTag;
  private final ProviderPropertiesUnbundled mProperties;
  private final IBinder mBinder;

  private volatile ILocationProviderManager mManager;

  public LocationProviderBase(String tag, ProviderPropertiesUnbundled properties) {
    mTag = tag;
    mProperties = properties;
    mBinder = new Service();
  }

  public IBinder getBinder() {
    return mBinder;
  }

  /** Reports a location to the platform; dropped while no manager is set. */
  public final void reportLocation(Location location) {
    ILocationProviderManager manager = mManager;
    if (manager != null) {
      try {
        manager.onReportLocation(location);
      } catch (RemoteException e) {
        Log.w(mTag, "reportLocation(): manager gone", e);
      }
    }
  }

  public abstract void onEnable();

  public abstract void onDisable();

  public abstract int onGetStatus(Bundle extras);

  public abstract long onGetStatusUpdateTime();

  public abstract void onDump(FileDescriptor fd, PrintWriter pw, String[] args);

  public abstract void onSetRequest(ProviderRequestUnbundled request, WorkSource source);

  private final class Service extends ILocationProvider.Stub {
    @Override
    public void setLocationProviderManager(ILocationProviderManager manager)
        throws RemoteException {
      mManager = manager;
      if (manager != null) {
        // This stub always reports the provider as allowed and gives no attribution tag. The
        // library's LocationProviderBase passes its current allowed state and the attribution tag
        // of its context.
        manager.onInitialize(true /* allowed */, mProperties.getProviderProperties(),
            null /* attributionTag */);
      }
    }

    @Override
    public void setRequest(android.location.provider.ProviderRequest request) {
      onSetRequest(new ProviderRequestUnbundled(request), request.getWorkSource());
    }

    @Override
    public void flush() throws RemoteException {
      // Locations are reported as they come, so nothing is held back.
      ILocationProviderManager manager = mManager;
      if (manager != null) {
        manager.onFlushComplete();
      }
    }

    /**
     * This stub drops every extra command. The library's LocationProviderBase hands them to the
     * provider's onSendExtraCommand.
     */
    @Override
    public void sendExtraCommand(String command, Bundle extras) {
      // No extra commands are known.
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
      onDump(fd, pw, args);
    }
  }
}

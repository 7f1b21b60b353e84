/*
 * Carries location callbacks between processes over Binder. The Stub runs on the listener's side:
 * onTransact reads each incoming transaction by its code (1 location, 2 status, 3 enabled, 4
 * disabled) and calls the matching abstract method. The Proxy runs on the caller's side and writes
 * the interface token and arguments into a Parcel, then sends a one-way transaction. A nullable
 * Location or Bundle is sent behind an int flag, 1 when present and 0 when null. Each Proxy method
 * and the Stub case with the same code must use the same code and the same write and read order.
 */
package com.google.android.location.internal;

import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILocationListener extends IInterface
{
  public abstract void onLocationChanged(Location location)
    throws RemoteException;

  public abstract void onProviderDisabled()
    throws RemoteException;

  public abstract void onProviderEnabled()
    throws RemoteException;

  public abstract void onStatusChanged(int status, Bundle extras)
    throws RemoteException;

  public static abstract class Stub extends Binder implements ILocationListener
  {
    public Stub()
    {
      attachInterface(this, "com.google.android.location.internal.ILocationListener");
    }

    /**
     * When the binder lives in this process, the local object is returned directly so calls skip
     * parcelling; otherwise calls go through a Proxy, and a null binder gives null.
     */
    public static ILocationListener asInterface(IBinder binder)
    {
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface("com.google.android.location.internal.ILocationListener");
      if ((localInterface != null) && ((localInterface instanceof ILocationListener)))
        return (ILocationListener)localInterface;
      return new ILocationListener.Stub.Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Each handled code checks the interface token before reading arguments and returns true; any
     * other code falls through to Binder's default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      case IBinder.INTERFACE_TRANSACTION:
        // Interface descriptor query
        reply.writeString("com.google.android.location.internal.ILocationListener");
        return true;
      case 1:
      {
        data.enforceInterface("com.google.android.location.internal.ILocationListener");
        Location location;
        // A zero flag means no Location follows, so the listener receives null; this mirrors the
        // flag the Proxy writes.
        if (data.readInt() != 0)
          location = Location.CREATOR.createFromParcel(data);
        else
          location = null;
        onLocationChanged(location);
        return true;
      }
      case 2:
      {
        data.enforceInterface("com.google.android.location.internal.ILocationListener");
        // The status int comes before the Bundle flag because the Proxy writes them in that order.
        int status = data.readInt();
        Bundle extras;
        if (data.readInt() != 0)
          extras = Bundle.CREATOR.createFromParcel(data);
        else
          extras = null;
        onStatusChanged(status, extras);
        return true;
      }
      case 3:
        data.enforceInterface("com.google.android.location.internal.ILocationListener");
        onProviderEnabled();
        return true;
      case 4:
        data.enforceInterface("com.google.android.location.internal.ILocationListener");
        onProviderDisabled();
        return true;
      default:
        return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy
      implements ILocationListener
    {
      /**
       * Every call on this Proxy is sent to this remote binder.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public void onLocationChanged(Location location)
        throws RemoteException
      {
        // The Parcel comes from a shared pool and is recycled in the finally block even if
        // transact throws.
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.location.internal.ILocationListener");
          if (location != null)
          {
            data.writeInt(1);
            location.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // One-way: no reply parcel is passed and the caller does not wait for the listener to
          // run.
          this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onProviderDisabled()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.location.internal.ILocationListener");
          // Disabled uses code 4 and enabled code 3, which is not their order in the interface;
          // these codes must match the cases in onTransact.
          this.mRemote.transact(4, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onProviderEnabled()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.location.internal.ILocationListener");
          this.mRemote.transact(3, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onStatusChanged(int status, Bundle extras)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.google.android.location.internal.ILocationListener");
          data.writeInt(status);
          if (extras != null)
          {
            data.writeInt(1);
            extras.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // Like the other calls, this is one-way with no reply parcel, so the caller does not
          // wait for the listener to handle it.
          this.mRemote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}

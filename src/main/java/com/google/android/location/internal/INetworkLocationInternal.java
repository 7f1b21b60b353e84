/*
 * Defines the Binder interface of the network location service: clients request and cancel
 * periodic updates through an ILocationListener, ask for RMI info bytes about a Location, and
 * fetch a text debug dump. Stub.asInterface turns a binder into either the local object or a
 * Proxy. The Proxy writes the interface token and then each argument into a Parcel and transacts.
 * Stub.onTransact reads them back in the same order and calls the implementing method. Each reply
 * carries an exception marker ahead of any result.
 */
package com.google.android.location.internal;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INetworkLocationInternal extends IInterface
{
  public abstract void requestLocationUpdates(int periodSecs, ILocationListener listener,
      int maxLastKnownLocationSecs)
    throws RemoteException;

  public abstract void cancelLocationUpdates(ILocationListener listener)
    throws RemoteException;

  public abstract byte[] getRmiInfo(Location location)
    throws RemoteException;

  public abstract String getDebugDump()
    throws RemoteException;

  /**
   * Transaction codes must match between onTransact and Proxy: 1 request location updates,
   * 2 cancel location updates, 3 RMI info, 4 debug dump. All calls are two-way, so exceptions
   * thrown by the service (such as the signature check) reach the caller.
   */
  public static abstract class Stub extends Binder implements INetworkLocationInternal
  {
    /**
     * The Proxy writes this ahead of every call and onTransact checks it, so a parcel meant for
     * another interface is rejected.
     */
    private static final String DESCRIPTOR =
        "com.google.android.location.internal.INetworkLocationInternal";

    public Stub()
    {
      // Registers this object under the descriptor, which is what lets queryLocalInterface find it
      // in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static INetworkLocationInternal asInterface(IBinder binder)
    {
      // Returns the object itself when the binder is local, avoiding parceling; otherwise calls go
      // through a Proxy.
      if (binder == null)
        return null;
      IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
      if ((localInterface != null) && ((localInterface instanceof INetworkLocationInternal)))
        return (INetworkLocationInternal)localInterface;
      return new INetworkLocationInternal.Stub.Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      case IBinder.INTERFACE_TRANSACTION:
        // Interface descriptor query
        reply.writeString(DESCRIPTOR);
        return true;
      case 1:
      {
        // Checks the interface token the Proxy wrote first; the reads after it must follow the
        // Proxy's write order exactly.
        data.enforceInterface(DESCRIPTOR);
        int periodSecs = data.readInt();
        // A null binder, which the Proxy sends for a null listener, comes back here as a null
        // listener.
        ILocationListener listener = ILocationListener.Stub.asInterface(data.readStrongBinder());
        int maxLastKnownLocationSecs = data.readInt();
        requestLocationUpdates(periodSecs, listener, maxLastKnownLocationSecs);
        // The Proxy calls readException before reading any result, so this marker must come first.
        reply.writeNoException();
        return true;
      }
      case 2:
      {
        data.enforceInterface(DESCRIPTOR);
        ILocationListener listener = ILocationListener.Stub.asInterface(data.readStrongBinder());
        cancelLocationUpdates(listener);
        reply.writeNoException();
        return true;
      }
      case 3:
      {
        data.enforceInterface(DESCRIPTOR);
        Location location;
        // 0 means null, nonzero means the Location follows.
        if (data.readInt() != 0)
          location = Location.CREATOR.createFromParcel(data);
        else
          location = null;
        byte[] result = getRmiInfo(location);
        reply.writeNoException();
        // A null array is written as a length of -1, which createByteArray on the Proxy side turns
        // back into null.
        reply.writeByteArray(result);
        return true;
      }
      case 4:
      {
        data.enforceInterface(DESCRIPTOR);
        String result = getDebugDump();
        reply.writeNoException();
        reply.writeString(result);
        return true;
      }
      default:
        // Unknown codes go to Binder's own handling.
        return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy
      implements INetworkLocationInternal
    {
      /**
       * The remote binder that every call is sent through; asBinder returns it.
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

      public void requestLocationUpdates(int periodSecs, ILocationListener listener,
          int maxLastKnownLocationSecs)
        throws RemoteException
      {
        // Parcels come from a pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(periodSecs);
          // A null listener is sent as a null binder.
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          data.writeInt(maxLastKnownLocationSecs);
          // Flag 0 makes the call two-way: transact blocks until the service has replied.
          this.mRemote.transact(1, data, reply, 0);
          // Rethrows on the caller's thread any exception the service wrote into the reply.
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void cancelLocationUpdates(ILocationListener listener)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public byte[] getRmiInfo(Location location)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          if (location != null)
          {
            // Writes the presence flag that onTransact case 3 reads, followed by the Location
            // itself.
            data.writeInt(1);
            location.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          return reply.createByteArray();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getDebugDump()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          this.mRemote.transact(4, data, reply, 0);
          reply.readException();
          return reply.readString();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}

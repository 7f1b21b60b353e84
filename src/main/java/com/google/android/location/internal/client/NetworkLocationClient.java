package com.google.android.location.internal.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.location.internal.ILocationListener;
import com.google.android.location.internal.INetworkLocationInternal;
import com.google.android.location.internal.NlpVersionInfo;

/**
 * Connects to the network location service process and starts/stops
 * receiving location updates.
 */
public class NetworkLocationClient {
    /**
     * Guards periodSecs, closed, nlpVersionInfo, bestConnection and each connection's service,
     * which are touched from binder, main and handler threads.
     */
    private final Object lock = new Object();
    private final Context context;
    private int periodSecs;
    private boolean closed;
    private final ClientReporter clientReporter;
    private final ClientHandler handler;
    private final HandlerThread handlerThread;
    // tracks best NLP within an APK
    private NlpVersionInfo nlpVersionInfo;
    private NlpServiceConnection bestConnection;
    // tracks connection to the latest best NLP
    private final NlpServiceConnection androidConnection =
            new NlpServiceConnection();
    private final NlpServiceConnection gmmConnection =
            new NlpServiceConnection();

    /**
     * Receives callbacks from the service process on binder threads and hands each one to
     * clientReporter, which moves the call onto the caller's looper.
     */
    private final ILocationListener.Stub listenServer = new ILocationListener.Stub() {
        public void onLocationChanged(Location location) {
            // this location is coming from
            // a different process,
            // clear the caller identity.
            Binder.clearCallingIdentity();
            clientReporter.onLocationChanged(location);
        }

        public void onStatusChanged(int status, Bundle extras) {
            // clear the caller identity.
            Binder.clearCallingIdentity();
            clientReporter.onStatusChanged(status, extras);
        }

        public void onProviderEnabled() {
            // clear the caller identity.
            Binder.clearCallingIdentity();
            clientReporter.onProviderEnabled();
        }

        public void onProviderDisabled() {
            // clear the caller identity.
            Binder.clearCallingIdentity();
            clientReporter.onProviderDisabled();
        }
    };

    /**
     * Runs on handlerThread, so remote calls to the service never block the caller and never run
     * under lock; state is read under lock and the call made afterwards.
     */
    private final class ClientHandler extends Handler {
        private final int maxLastKnownLocationSecs;

        ClientHandler(Looper looper, int maxLastKnownLocationSecs) {
            super(looper);
            this.maxLastKnownLocationSecs = maxLastKnownLocationSecs;
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // start listening
                NlpServiceConnection connection = (NlpServiceConnection) msg.obj;
                int periodSecs;
                INetworkLocationInternal nli;
                // periodSecs is read when the message is handled, not when it was sent, so the
                // latest changePeriod value wins.
                synchronized (lock) {
                    periodSecs = NetworkLocationClient.this.periodSecs;
                    nli = connection.service;
                }
                // nli can be null if we're in the midst of switching NLPs.
                // the right connection will eventually show up when it
                // is bound and will trigger another switch callback.
                if (nli != null) {
                    try {
                        nli.requestLocationUpdates(periodSecs, listenServer,
                                maxLastKnownLocationSecs);
                    } catch (RemoteException e) {
                        Log.d("NetworkLocationClient", e.getMessage(), e);
                    }
                }
                break;
            case 2: // stop listening
                connection = (NlpServiceConnection) msg.obj;
                synchronized (lock) {
                    nli = connection.service;
                }
                // only cancel updates on connections that are still connected
                if (nli != null) {
                    try {
                        nli.cancelLocationUpdates(listenServer);
                    } catch (RemoteException e) {
                        Log.d("NetworkLocationClient", e.getMessage(), e);
                    }
                }
                // always unbind here since we did a bindService()
                // regardless of service being null at this point
                context.unbindService(connection);
                break;
            case 3: // switch to a new NLP
                NlpVersionInfo best = chooseNlpVersion();
                synchronized (lock) {
                    // The stop message carries the old bestConnection before bindToNlpLocked
                    // replaces it, and runs after this message on the same handler.
                    if (best.apk != nlpVersionInfo.apk) {
                        // When switching between NLP APKs, make sure we stop first
                        Message.obtain(handler, 2, bestConnection).sendToTarget();
                    }
                    bindToNlpLocked(best);
                }
                break;
            case 4: // quit the handler thread
                handlerThread.quit();
                break;
            }
        }
    }

    /**
     * Construct a network location client that will report to the given
     * location listener.
     * @param context the context to bind to the service with
     * @param periodSecs the desired update rate in seconds
     * @param listener the callback to issue location updates to
     * @param callerLooper the thread to call the location listener on
     */
    public NetworkLocationClient(Context context, int periodSecs,
            LocationListener listener, Looper callerLooper) {
        // -1 means no last known location is delivered.
        this(context, periodSecs, listener, callerLooper, -1);
    }

    /**
     * Construct a network location client that will report to the given
     * location listener.
     * @param context the context to bind to the service with
     * @param periodSecs the desired update rate in seconds
     * @param listener the callback to issue location updates to
     * @param callerLooper the thread to call the location listener on
     * @param maxLastKnownLocationSecs if set to a value other than -1, that
     *        causes a last known location to be delivered as long as it is
     *        less than this many seconds old.
     */
    public NetworkLocationClient(Context context, int periodSecs,
            LocationListener listener, Looper callerLooper,
            int maxLastKnownLocationSecs) {
        this.periodSecs = periodSecs;
        this.context = context;
        this.clientReporter = new ClientReporter(listener, callerLooper);
        this.handlerThread = new HandlerThread("NLP Client");
        // The thread must be started before getLooper(), which waits for its looper.
        this.handlerThread.start();
        this.handler = new ClientHandler(handlerThread.getLooper(),
                maxLastKnownLocationSecs);

        synchronized (lock) {
            // Throws RuntimeException if no compatible NLP exists.
            bindToNlpLocked(chooseNlpVersion());
        }
    }

    // must be called with this.lock held
    private void bindToNlpLocked(NlpVersionInfo version) {
        nlpVersionInfo = version;
        bestConnection = version.apk == NlpVersionInfo.NlpApk.ANDROID ?
                androidConnection : gmmConnection;
        Log.d("NetworkLocationClient", "binding to " + version.intent.toString());
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later, and
        // only a connection that is still bestConnection then starts updates.
        context.bindService(version.intent, bestConnection, Context.BIND_AUTO_CREATE);
    }

    // connection to one NLP service
    private class NlpServiceConnection implements ServiceConnection {
        private INetworkLocationInternal service;

        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d("NetworkLocationClient", "onServiceConnected to " +
                    className.toString());
            synchronized (lock) {
                // A connection replaced while binding gets a stop message, which also unbinds it.
                if (this != bestConnection) {
                    // this connection is no longer needed
                    Message.obtain(handler, 2, this).sendToTarget();
                } else {
                    // After close, a late connection is logged and otherwise ignored.
                    if (closed) {
                        // closed so don't do anything
                        Log.e("NetworkLocationClient", "Service connected when already closed");
                    } else {
                        if (service != null) {
                            Log.e("NetworkLocationClient", "Service connecting when already connected");
                        }
                        service = INetworkLocationInternal.Stub.asInterface(binder);
                        Message.obtain(handler, 1, this).sendToTarget();
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d("NetworkLocationClient", "onServiceDisconnected to " +
                    className.toString());
            synchronized (lock) {
                // With service null, start and stop messages skip their remote calls; the binding
                // stays, so a later reconnect starts updates again.
                service = null;
            }
        }
    }

    /**
     * Change the period to the specified amount. The service will issue a new
     * request for location updates to the current NLP.
     */
    public void changePeriod(int periodSecs) {
        synchronized (lock) {
            if (closed) {
                Log.e("NetworkLocationClient", "already closed in changePeriod");
            } else {
                this.periodSecs = periodSecs;
                // let the message handler re-request location updates
                Message.obtain(handler, 1, bestConnection).sendToTarget();
            }
        }
    }

    /**
     * Stop receiving location updates, unbind from the service and quit the
     * handler thread. The client cannot be used afterwards.
     */
    public void close() {
        synchronized (lock) {
            if (closed) {
                Log.e("NetworkLocationClient", "Already closed in close");
            } else {
                closed = true;
                Message.obtain(handler, 2, bestConnection).sendToTarget();
                Message.obtain(handler, 4).sendToTarget();
            }
        }
    }

    /**
     * Get the debug dump of the state of the service.
     */
    public String getDebugDump() {
        // Returns null when closed, not connected, or when the remote call fails.
        INetworkLocationInternal nli;
        synchronized (lock) {
            if (closed) {
                Log.e("NetworkLocationClient", "Already closed in getDebugDump.");
                return null;
            }
            nli = bestConnection.service;
        }
        String dump = null;
        if (nli == null) {
            Log.e("NetworkLocationClient", "nli null in getDebugDump");
        } else {
            try {
                dump = nli.getDebugDump();
            } catch (RemoteException e) {
                Log.e("NetworkLocationClient", e.getMessage(), e);
            }
        }
        return dump;
    }

    /**
     * Only the ANDROID APK is considered, and it must pass compatible(1).
     */
    private NlpVersionInfo chooseNlpVersion() {
        NlpVersionInfo android = NlpVersionInfo.getNlpVersionInfo(
                NlpVersionInfo.NlpApk.ANDROID, context);
        Log.d("NetworkLocationClient", android.toString());

        if (android.compatible(1)) {
            return android;
        }

        throw new RuntimeException("no compatible NLP found");
    }
}

/*
 * Moves network-provider callbacks onto a caller-chosen Looper. Each method wraps its arguments in
 * a Message with a code from 1 to 4 and posts it to one Handler, whose handleMessage later calls
 * the matching LocationListener method with the provider name "network". Because messages are
 * queued, the listener runs on that looper's thread in posting order, not on the calling thread.
 */
package com.google.android.location.internal.client;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Reports location callbacks to a listener.
 */
class ClientReporter {
    /**
     * Created on the looper given to the constructor; every report passes through it.
     */
    private final Handler handler;

    ClientReporter(final LocationListener listener, Looper looper) {
        handler =
                new Handler(looper) {
                        @Override
                        public void handleMessage(Message msg) {
                            // Codes match the senders below; any other what value is dropped
                            // without a call.
                            switch (msg.what) {
                            case 1:
                                Location location = (Location) msg.obj;
                                listener.onLocationChanged(location);
                                // Location details are added to the log only when the
                                // "NetworkLocationProvider" tag allows DEBUG.
                                if (Log.isLoggable("NetworkLocationProvider", Log.DEBUG)) {
                                    Log.d("ClientReporter", "reported location " + location);
                                } else {
                                    Log.d("ClientReporter", "reported location");
                                }
                                break;
                            case 2:
                                Log.d("ClientReporter", "status changed " + msg.arg1);
                                listener.onStatusChanged("network", msg.arg1, (Bundle) msg.obj);
                                break;
                            case 3:
                                Log.d("ClientReporter", "provider enabled");
                                listener.onProviderEnabled("network");
                                break;
                            case 4:
                                Log.d("ClientReporter", "provider disabled");
                                listener.onProviderDisabled("network");
                                break;
                            }
                        }
                    };
    }

    public void onLocationChanged(Location location) {
        Message.obtain(handler, 1, location).sendToTarget();
    }

    public void onStatusChanged(int status, Bundle extras) {
        // The status goes in arg1 and extras in obj; arg2 is filled with -1 and never read by the
        // handler.
        Message.obtain(handler, 2, status, -1, extras).sendToTarget();
    }

    public void onProviderEnabled() {
        Message.obtain(handler, 3).sendToTarget();

    }

    public void onProviderDisabled() {
        Message.obtain(handler, 4).sendToTarget();
    }
}

/*
 * Exposes platform geocoding over binder: getBinder hands out the one Service stub built with the
 * provider, and each forward or reverse request is unpacked into a blocking GlsClient call that
 * fills a fresh address list. The outcome goes back through the request's IGeocodeCallback, either
 * the list or the IOException's text, never both. The one-argument constructor initializes
 * GlsClient from the context; the no-argument one leaves that to the caller.
 */
package com.google.android.location;

import android.content.Context;
import android.location.Address;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.location.provider.IGeocodeProvider;
import android.location.provider.ReverseGeocodeRequest;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.location.os.real.GlsClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Geocoder for the platform: forward and reverse geocoding through GlsClient.
 */
public class GeocodeProvider {
    /**
     * Created once per provider, so every caller of getBinder shares the same stub.
     */
    private final IBinder mBinder = new Service();

    /**
     * Requires GlsClient.init() to have run already.
     */
    public GeocodeProvider() {
    }

    public GeocodeProvider(Context context) {
        // Runs before the stub can be handed out, as both stub methods call GlsClient statically.
        GlsClient.init(context);
    }

    public IBinder getBinder() {
        return mBinder;
    }

    /**
     * Each call blocks the binder thread until the server answers (at most about 5 s). An
     * IOException is passed on as the error; otherwise the addresses found, possibly none.
     */
    private static final class Service extends IGeocodeProvider.Stub {
        @Override
        public void forwardGeocode(ForwardGeocodeRequest request, IGeocodeCallback callback)
                throws RemoteException {
            // A new list per call, so concurrent binder calls never share results; GlsClient adds
            // the matches to it.
            List<Address> addrs = new ArrayList<Address>();
            try {
                // The bounding box corners and the result cap pass through unchanged from the
                // request.
                GlsClient.forwardGeocode(request.getLocale(), request.getCallingPackage(),
                        request.getLocationName(),
                        request.getLowerLeftLatitude(), request.getLowerLeftLongitude(),
                        request.getUpperRightLatitude(), request.getUpperRightLongitude(),
                        request.getMaxResults(), addrs);
            } catch (IOException e) {
                // The return keeps onResults from also running after an error, so the callback
                // hears exactly one outcome.
                callback.onError(e.toString());
                return;
            }
            callback.onResults(addrs);
        }

        @Override
        public void reverseGeocode(ReverseGeocodeRequest request, IGeocodeCallback callback)
                throws RemoteException {
            List<Address> addrs = new ArrayList<Address>();
            try {
                // Same shape as forwardGeocode, with a single point in place of a name and a box.
                GlsClient.reverseGeocode(request.getLocale(), request.getCallingPackage(),
                        request.getLatitude(), request.getLongitude(),
                        request.getMaxResults(), addrs);
            } catch (IOException e) {
                callback.onError(e.toString());
                return;
            }
            callback.onResults(addrs);
        }
    }
}

/*
 * Runs the network location provider as a process-wide singleton that the framework drives and
 * that passes fixes from a NetworkLocationClient back to it. init must run first to set the shared
 * context; the constructor then moves a legacy opt-in preference into partner settings, watches
 * the allowed-providers setting and builds the client. Framework interval requests are turned into
 * seconds and sent through a handler on the main looper, which applies them to the client.
 * applySettings compares the provider's enabled state with the stored opt-in, disabling the
 * provider and showing a confirmation activity until the user opts in.
 */
package com.google.android.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.WorkSource;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.android.location.provider.LocationProviderBase;
import com.android.location.provider.ProviderPropertiesUnbundled;
import com.android.location.provider.ProviderRequestUnbundled;
import com.google.android.gsf.GoogleSettingsContract;
import com.google.android.location.internal.NlpVersionInfo;
import com.google.android.location.internal.client.NetworkLocationClient;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Concrete provider for network location provider
 */
class NetworkLocationProvider extends LocationProviderBase implements LocationListener {
    /**
     * Capability flags passed to the base class; for example, the provider needs network and cell
     * access but no satellite.
     */
    private static ProviderPropertiesUnbundled PROPERTIES = ProviderPropertiesUnbundled.create(
            true /*requiresNetwork*/,
            false /*requiresSatellite*/,
            true /* requiresCell*/,
            false /* hasMonetaryCost*/,
            false /* supportsAltitude*/,
            false /* supportsSpeed*/,
            false /* supportsBearing*/,
            1 /* powerRequirement*/,
            1 /* accuracy*/);

    /**
     * Runs on the main looper, which carries both the settings observer callbacks and the interval
     * messages sent to the client.
     */
    private final ProviderHandler mHandler;
    private final NetworkLocationClient client;
    private final Object lock = new Object();  // locking for fields below
    private final ContentObserver settingsObserver;

    /**
     * instance and context are read and written under the class monitor in init, getInstance and
     * destroy.
     */
    private static NetworkLocationProvider instance;
    private static Context context;

    /**
     * Needs init to have set context already, or it throws. A stored "user-confirmed" of -1 means
     * no legacy value exists; 1 stores an opt-in, and any other value stores an opt-out. Clearing
     * the whole default preference file afterwards means this migration runs once.
     */
    private NetworkLocationProvider() {
        super("NetworkLocationProvider", PROPERTIES);
        if (context == null) {
            throw new RuntimeException("must call init");
        }
        mHandler = new ProviderHandler(Looper.getMainLooper());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final int pref = prefs.getInt("user-confirmed", -1);
        if (pref != -1) {
            setUserConfirmedPreference(pref == 1);
            SharedPreferences.Editor e = prefs.edit();
            e.clear();
            e.commit();
        }
        // The second argument, true, also reports changes to URIs below the observed setting.
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                true, settingsObserver = new ContentObserver(mHandler) {
                     @Override
                     public void onChange(boolean selfChange) {
                       applySettings();
                     }
                });
        // Checks the current setting once at startup, because the observer reports only later
        // changes.
        applySettings();
        // Integer.MAX_VALUE seconds is the starting period until a request arrives; the client
        // calls back into onLocationChanged on the handler's looper.
        client = new NetworkLocationClient(context, Integer.MAX_VALUE, this,
                mHandler.getLooper());
    }

    /**
     * Initialize the singleton instance
     */
    public static synchronized void init(Context context_) {
        // context is replaced on every call, but an existing instance is kept.
        context = context_;
        if (instance == null) {
            instance = new NetworkLocationProvider();
        }
    }

    public static synchronized NetworkLocationProvider getInstance() {
        return instance;
    }

    /**
     * Tears the singleton down: stops observing the settings and closes the client.
     * The next init() builds a new instance.
     */
    public void destroy() {
        synchronized (NetworkLocationProvider.class) {
            // Clears the singleton only when it still refers to this object, so tearing down an
            // older instance leaves a newer one in place.
            if (instance == this) {
                instance = null;
            }
        }
        context.getContentResolver().unregisterContentObserver(settingsObserver);
        client.close();
    }

    /**
     * Store the user opt-in; when turned off, start the Android NLP service intent.
     */
    private void setUserConfirmedPreference(boolean isOn) {
        // The opt-in is stored as the string "1" or "0" under network_location_opt_in.
        GoogleSettingsContract.Partner.putString(context.getContentResolver(),
                "network_location_opt_in", (isOn ? "1" : "0"));
        if (!isOn) {
            // When the user opts out, the Android NLP package's service is started, but only if
            // that package supplies an intent.
            NlpVersionInfo androidInfo = NlpVersionInfo.getNlpVersionInfo(
                    NlpVersionInfo.NlpApk.ANDROID, context);
            if (androidInfo.intent != null) {
                context.startService(androidInfo.intent);
            }
        }
    }

    void userConfirmedEnable(boolean isOn) {
        // Android 15 ignores setLocationProviderEnabled, so disabling the provider no longer
        // reaches applySettings' else branch, which stored the "0": both answers are stored here.
        setUserConfirmedPreference(isOn);
        // Changing this setting fires the settings observer, so applySettings runs again
        // afterwards.
        Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
                LocationManager.NETWORK_PROVIDER, isOn);
    }

    private void applySettings() {
        // Android 15 answers isLocationProviderEnabled from the location service, so the setting
        // that is written and observed here is read instead.
        String allowed = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // Exact match on a comma-separated list: "gps,network" enables the provider, but
        // "networkx" does not.
        if (allowed != null && Arrays.asList(allowed.split(",")).contains(
                LocationManager.NETWORK_PROVIDER)) {

            // This query only checks that the partner settings provider answers. If the result is
            // null, nothing is changed.
            Cursor query = context.getContentResolver().query(
                    GoogleSettingsContract.Partner.CONTENT_URI, null,
                    "(name=?)",
                    new String[]{
                        "network_location_opt_in"
                    }, null);
            if (query == null) {
                Log.d("NetworkLocationProvider", "applySettings(): provider not available");
                return;
            }
            query.close();

            // A missing value reads as 0, which counts as not opted in.
            final int optedIn = GoogleSettingsContract.Partner.getInt(context.getContentResolver(),
                    "network_location_opt_in", 0);

            if (optedIn == 0) {
                // disable provider and give user chance to set preference and then enable
                Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
                        LocationManager.NETWORK_PROVIDER, false);
                Intent intent = new Intent(context, ConfirmAlertActivity.class);
                // NEW_TASK is required because the activity is started from a context that is not
                // an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
          setUserConfirmedPreference(false);
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public int onGetStatus(Bundle extras) {
        // Resets the binder identity so the following system service calls run as this process and
        // not as the caller.
        Binder.clearCallingIdentity();
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getActiveNetworkInfo();
        // A null active network gives TEMPORARILY_UNAVAILABLE.
        return (ni != null && ni.isAvailable()) ?
                LocationProvider.AVAILABLE : LocationProvider.TEMPORARILY_UNAVAILABLE;
    }

    /**
     * Read under lock.
     */
    private long statusUpdateTime = 0;

    @Override
    public long onGetStatusUpdateTime() {
        Binder.clearCallingIdentity();
        synchronized (lock) {
            return statusUpdateTime;
        }
    }

    @Override
    public void onDump(FileDescriptor fd, PrintWriter writer, String[] args) {
        Binder.clearCallingIdentity();
        // The dump text is taken entirely from the client.
        writer.println(client.getDebugDump());
    }

    @Override
    public void onSetRequest(ProviderRequestUnbundled request, WorkSource source) {
        Binder.clearCallingIdentity();
        // Integer.MAX_VALUE seconds is sent when the request does not ask for location reports.
        int locationMinTime = Integer.MAX_VALUE;
        if (request.getReportLocation()) {
            /*
             * Translate millisecond times to seconds. Times too large for
             * an int get mapped down to Integer.MAX_VALUE
             */
            long minTimeMillis = request.getInterval();
            // Example: an interval of 60000 ms becomes 60 s. An interval of 5000 ms becomes 5 s
            // and is then raised to 20.
            locationMinTime = (int) (minTimeMillis/1000L);

            // For an interval whose second count does not fit in an int, the cast wraps, so the
            // result differs from the long division and is replaced with Integer.MAX_VALUE.
            if (locationMinTime != minTimeMillis / 1000L) {
                Log.w("NetworkLocationProvider", "interval is too big: " +
                        request.getInterval());
                locationMinTime = Integer.MAX_VALUE;
            }

            // Minimum interval allowed is 20 seconds.
            locationMinTime = Math.max(locationMinTime, 20);
        }
        // arg1 carries the period in seconds. Sending it as a message moves the client change from
        // the binder thread onto the handler's looper.
        Message m = Message.obtain(mHandler, ProviderHandler.SET_LOCATION_MIN_TIME,
                locationMinTime, 0 /* not used */);
        mHandler.sendMessage(m);
    }

    private void handleSetMinTime(int locationMinTime) {
        // Always runs on the main looper, through ProviderHandler.
        client.changePeriod(locationMinTime);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes from the client are passed to the framework unchanged.
        reportLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // empty since this is client API
    }

    @Override
    public void onProviderEnabled(String provider) {
        // empty since this is client API
    }

    @Override
    public void onProviderDisabled(String provider) {
        // empty since this is client API
    }

    private final class ProviderHandler extends Handler {
        public ProviderHandler(Looper looper) {
            super(looper);
        }

        /**
         * This is the only message type; other what values are ignored.
         */
        static final int SET_LOCATION_MIN_TIME = 1;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
              case SET_LOCATION_MIN_TIME:
                handleSetMinTime(msg.arg1);
                break;
            }
        }
    }
}

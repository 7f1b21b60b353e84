package com.google.android.location.os.real;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.location.Address;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gsf.Gservices;
import com.google.android.location.internal.NlpVersionInfo;
import com.google.android.location.os.NlpParametersState;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.android.location.utils.logging.Logger;
import com.google.common.Config;
import com.google.common.android.AndroidConfig;
import com.google.gmm.common.io.protocol.ProtoBuf;
import com.google.masf.MobileServiceMux;
import com.google.masf.protocol.PlainRequest;
import com.google.masf.protocol.Request;
import com.google.masf.protocol.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Class for managing a connection to GLS.
 */
public class GlsClient {
    private static final String TAG = "GlsClient";

    /**
     * Flag for disabling the use of Gservices.
     */
    static boolean USE_GSERVICES = true;

    /** Default MASF server URI, which Gservices may rewrite */
    private static final String DEFAULT_SERVER_URI = "https://www.google.com/loc/m/api";

    private final Context context;

    /**
     * Set only by init(), and only if the service mux did not already exist. Otherwise
     * applicationVersion stays "", and platformBuild and cacheDir stay null.
     */
    private static String applicationVersion = "";
    private static String platformBuild = null;
    /**
     * In-memory copy of the key file. Once it is non-null, getPlatformKey() returns it without
     * reading the file again, until deletePlatformKey() clears it.
     */
    private static String platformKey;
    private static File cacheDir;

    /**
     * Shared by all listeners. It is cleared after the first debug profile that carries the
     * restart flag, so only one request per process sets it.
     */
    private boolean mDeviceRestart = true;
    private final CallbackRunner callbackRunner;

    /**
     * One listener per channel, each allowing a single request in flight. The query, model query
     * and device location listeners report replies to callbackRunner, each on its own route;
     * upload replies are only scanned for a platform key.
     */
    private final RequestListener queryListener = new RequestListener(true);
    private final RequestListener uploadListener = new RequestListener(false);
    private final RequestListener modelQueryListener = new RequestListener(true, MODEL_QUERY);
    private final RequestListener deviceLocationQueryListener =
            new RequestListener(true, DEVICE_LOCATION_QUERY);

    /** Routes of the replies to callbackRunner */
    private static final int QUERY = 0;
    private static final int MODEL_QUERY = 1;
    private static final int DEVICE_LOCATION_QUERY = 2;

    // start public interface

    /**
     * Creates a new instance to do server communication.
     *
     * @param context the Android context to use
     * @param callbackRunner the object which gets notified when responses arrive
     */
    public GlsClient(Context context, NlpParametersState nlpParamsState,
            CallbackRunner callbackRunner) {
        this.context = context;
        this.callbackRunner = callbackRunner;
        init(context);
    }

    /**
     * Initializes the MASF client.
     *
     * @param context the Android context to use
     */
    public static synchronized void init(Context context) {
        // The mux singleton marks whether setup has run. The block below runs once per process,
        // under the class lock, and the context of any later caller is ignored.
        MobileServiceMux mux = MobileServiceMux.getSingleton();
        if (mux == null) {
            // Get the application version
            NlpVersionInfo.NlpApk apk = NlpVersionInfo.NlpApk.ANDROID;
            NlpVersionInfo nlpVersionInfo = NlpVersionInfo.getNlpVersionInfo(apk, context);
            applicationVersion = Integer.toString(nlpVersionInfo.releaseVersion);

            // Initialize the Android environment for config
            AndroidConfig config = new AndroidConfig(context);
            Config.setConfig(config);

            // Check Gservices to see if there is an override for the server to be used for GLS
            String serverUri = DEFAULT_SERVER_URI;
            String glsUri = null;
            if (USE_GSERVICES) {
                glsUri = Gservices.getString(context.getContentResolver(),
                        "url:google_location_server", null);
            }
            if (glsUri != null) {
                // The override must read exactly "<default uri> rewrite <new uri>". With a limit
                // of 4, an extra space-separated part gives four tokens, so "A rewrite B extra" is
                // ignored and the default stays.
                String[] tokens = glsUri.split(" ", 4);
                if (tokens.length == 3 && tokens[0].equals(DEFAULT_SERVER_URI) &&
                        tokens[1].equals("rewrite")) {
                    serverUri = tokens[2];
                    Logger.d(TAG, "using " + serverUri);
                }
            }

            MobileServiceMux.Configuration configuration = new MobileServiceMux.Configuration();
            configuration.setServerUri(serverUri);
            configuration.setApplicationName("location");
            configuration.setApplicationVersion(applicationVersion);
            configuration.setPlatformId("android");
            configuration.setDistributionChannel("android");

            MobileServiceMux.initialize(configuration);

            // Sent as the build string of the platform profile, e.g. "android/" followed by the
            // full fingerprint.
            platformBuild = Build.FINGERPRINT != null ? "android/" + Build.FINGERPRINT : "android";
            // The key file lives here, so the key getters, setters and deletePlatformKey() depend
            // on init() having run first.
            cacheDir = context.getCacheDir();
        }
    }

    public void query(ProtoBuf request, ProtoBuf cellularPlatformProfile) {
        queryListener.sendRpc(request, cellularPlatformProfile);
    }

    public void modelQuery(ProtoBuf request) {
        modelQueryListener.sendRpc(request, null);
    }

    public void deviceLocationQuery(ProtoBuf request) {
        deviceLocationQueryListener.sendRpc(request, null);
    }

    /** Deletes a previously cached platform key */
    public static synchronized void deletePlatformKey() {
        File file = new File(cacheDir, "nlp_GlsPlatformKey");
        try {
            file.delete();
            platformKey = null;
        } catch (SecurityException se) {
            Logger.e(TAG, "Unable to delete " + file.toString(), se);
        }
    }

    /**
     * Retrieves a previously cached platform key, identifying this device.
     * @return the platform key or null if one hasn't yet been saved on the device
     */
    private static synchronized String getPlatformKey() {
        // Only a key that was found is cached. A missing or unreadable file returns null, and the
        // file is tried again on the next call.
        if (platformKey != null) {
            return platformKey;
        }

        String newPlatformKey = null;
        DataInputStream dataInput = null;
        try {
            File file = new File(cacheDir, "nlp_GlsPlatformKey");
            BufferedInputStream istream = new BufferedInputStream(new FileInputStream(file));
            dataInput = new DataInputStream(istream);
            // Must stay paired with writeUTF() in setPlatformKey(), since the file holds a
            // two-byte length followed by modified UTF-8.
            newPlatformKey = dataInput.readUTF();
            dataInput.close();
            platformKey = newPlatformKey;
            return platformKey;
        } catch (FileNotFoundException e) {
            // File not found is fine. Return null.
            return null;
        } catch (IOException ioe) {
            // An empty or cut file is closed before null is returned.
            try {
                if (dataInput != null) {
                    dataInput.close();
                }
            } catch (IOException e) {
            }
            return null;
        }
    }

    /**
     * Saves a platform key in the cache dir, identifying this device.
     *
     * @param key the platform key to save
     */
    private static synchronized void setPlatformKey(String key) {
        // If the directory is missing and cannot be created, the key is neither written nor cached
        // in memory.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Logger.w(TAG, "setPlatformKey(): couldn't create directory");
            return;
        }

        try {
            File file = new File(cacheDir, "nlp_GlsPlatformKey");
            BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(file));
            DataOutputStream dataOut = new DataOutputStream(ostream);
            dataOut.writeUTF(key);
            dataOut.close();
            // Memory is updated only after the write and close succeed, so a failed write leaves
            // the previous key in use.
            platformKey = key;
        } catch (FileNotFoundException e) {
            Logger.w(TAG, "setPlatformKey(): unable to create platform key file");
        } catch (IOException e) {
            Logger.w(TAG, "setPlatformKey(): unable to write to platform key");
        }
    }

    /**
     * Applied to every HTTP 200 reply that the query and upload listeners parse.
     */
    private static void extractPlatformKey(ProtoBuf response) {
        // if status code indicates success and a platform key is set, resave that key for future
        // use with the server.
        if (response != null && response.getInt(1) == 0 && response.has(3)) {
            String key = response.getString(3);
            if (!TextUtils.isEmpty(key)) {
                setPlatformKey(key);
            }
        }
    }

    private static ProtoBuf createPlatformProfile(Locale locale,
            ProtoBuf gCellularPlatformProfile) {

        ProtoBuf platformProfile = new ProtoBuf(LocserverMessageTypes.GPLATFORM_PROFILE);
        platformProfile.setString(1, applicationVersion);
        platformProfile.setString(2, platformBuild);

        // set locale if present
        if (locale != null && locale.toString() != null) {
            platformProfile.setString(5, locale.toString());
        }

        // Field 3 is omitted rather than sent empty when no key has been stored yet.
        String key = getPlatformKey();
        if (!TextUtils.isEmpty(key)) {
            platformProfile.setString(3, key);
        }

        platformProfile.setProtoBuf(6, gCellularPlatformProfile);
        return platformProfile;
    }

    /**
     * Only the values "verbose" and "on" enable debug profiles. Any other value, or no value,
     * leaves them off.
     */
    private boolean generateDebugInfo() {
        String debugSetting = null;
        if (USE_GSERVICES) {
            debugSetting = Gservices.getString(context.getContentResolver(),
                    "network_location_provider_debug", null);
        }
        return "verbose".equals(debugSetting) || "on".equals(debugSetting);
    }

    /**
     * Reached only from sendRpc() after generateDebugInfo() returned true, with the listener's
     * lock held.
     */
    private void updateDebugProfileLocked(ProtoBuf debugProfile) {
        if (mDeviceRestart) {
            debugProfile.setBool(4, true);
            // only send device restart once per NLP restart
            mDeviceRestart = false;
        }

        String debugSetting = null;
        if (USE_GSERVICES) {
            debugSetting = Gservices.getString(context.getContentResolver(),
                "network_location_provider_debug", null);
        }
        // The setting is read a second time here. Any non-null value at this point adds one
        // field-5 entry for each account of type "com.google".
        if (debugSetting != null) {
            debugProfile.setBool(6, false);
            AccountManager accountManager = AccountManager.get(context);
            Account[] accounts = accountManager.getAccountsByType("com.google");
            for (Account account : accounts) {
                debugProfile.addString(5, account.name);
                Logger.d(TAG, "adding account " + account.name);
            }
        }
    }

    // start callback methods

    /**
     * Handles request responses from a single class
     */
    private class RequestListener implements Request.Listener {
        private final boolean query;
        private final int route;
        private final String tag;
        private Request multipartRequest;

        RequestListener(boolean query) {
            this(query, QUERY);
        }

        RequestListener(boolean query, int route) {
            this.query = query;
            this.route = route;
            tag = GlsClient.TAG + (query ? "-query" : "-upload");
        }

        /** Hands a query reply (null on failure) to callbackRunner on this listener's route. */
        private void reply(ProtoBuf response) {
            if (route == MODEL_QUERY) {
                callbackRunner.glsModelQueryResponse(response);
            } else if (route == DEVICE_LOCATION_QUERY) {
                callbackRunner.glsDeviceLocationResponse(response);
            } else {
                callbackRunner.glsQueryResponse(response);
            }
        }

        synchronized void sendRpc(ProtoBuf request, ProtoBuf cellularPlatformProfile) {
            // A second send before requestCompleted() or requestFailed() clears the field is
            // rejected, not queued.
            if (multipartRequest != null) {
                throw new RuntimeException("Gls request still outstanding.");
            }

            request.setProtoBuf(1, createPlatformProfile(Locale.getDefault(), cellularPlatformProfile));

            // Debug data is attached only to the first request element (index 0). A request with
            // no elements gets none.
            ProtoBuf requestElement = request.getProtoBuf(4, 0);
            // Request debug information if necessary
            if (requestElement != null && generateDebugInfo()) {
                ProtoBuf debugProfile = requestElement.getProtoBuf(99);
                if (debugProfile == null) {
                    debugProfile = new ProtoBuf(LocserverMessageTypes.GDEBUG_PROFILE);
                    requestElement.setProtoBuf(99, debugProfile);
                }
                updateDebugProfileLocked(debugProfile);
            }

            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            try {
                request.outputTo(payload);
            } catch (IOException e) {
                Logger.e(GlsClient.TAG, "query(): unable to write request to payload", e);
                // A serialization failure leaves multipartRequest null, so the next send is
                // allowed. Query callers still receive a null reply, while upload failures are
                // only logged.
                if (query) {
                    reply(null);
                }
                return;
            }

            // Queries go to "g:loc/ql" and uploads to "g:loc/ul". The geocoders also use
            // "g:loc/ql".
            multipartRequest = new MultipartZippedRequest(query ? "g:loc/ql" : "g:loc/ul",
                    0, payload.toByteArray());
            // The field and listener are set before submitting, so the identity check in the
            // callbacks matches. A callback arriving on another thread waits on this lock until
            // sendRpc() returns.
            multipartRequest.setListener(this);
            multipartRequest.setSentCount(1);

            MobileServiceMux serviceMux = MobileServiceMux.getSingleton();
            serviceMux.submitRequest(multipartRequest, true);
        }

        // start callback methods

        @Override
        public synchronized void requestCompleted(Request request, Response response) {
            // Only the request this listener submitted may complete it.
            if (request != multipartRequest) {
                throw new RuntimeException("Response to unexpected request.");
            }
            ProtoBuf protoResponse = null;
            if (response != null) {
                InputStream is;
                try {
                    is = response.getInputStream();
                    // Only an HTTP 200 body is parsed. Any other status, a body that fails to parse
                    // or a null response gives the query callback null.
                    if (response.getStatusCode() == 200) {
                        protoResponse = new ProtoBuf(LocserverMessageTypes.GLOC_REPLY);
                        protoResponse.parse(is);
                        extractPlatformKey(protoResponse);
                    }
                } catch (IOException e) {
                    Logger.e(tag, "requestCompleted()", e);
                    protoResponse = null;
                }
            }
            if (query) {
                reply(protoResponse);
            }
            // Clearing this allows sendRpc() to accept the next request.
            multipartRequest = null;
        }

        @Override
        public synchronized void requestFailed(Request request, Exception ex) {
            if (request != multipartRequest) {
                throw new RuntimeException("Response to unexpected request.");
            }
            if (query) {
                reply(null);
            }
            multipartRequest = null;
            Logger.e(tag, "requestFailed", ex);
        }
    }

    // start public synchronous static methods for the android.location.Geocoder methods

    /**
     * Takes a reverse geocode request from the Android {@link android.location.Geocoder}
     * and sends a request to location server.
     *
     * @param locale the locale for the address to return
     * @param app the name of the app making the request
     * @param lat the latitude coordinate to resolve
     * @param lng the longitude coordinate to resolve
     * @param maxResults the maximum number of results to return
     * @param addrs the list of address objects into which results are written
     * @throws IOException when an IO error occurs
     */
    public static void reverseGeocode(Locale locale, String app, double lat, double lng,
            int maxResults, List<Address> addrs) throws IOException {

        // Create a GLocationRequest and its elements.
        ProtoBuf requestElement = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST_ELEMENT);
        ProtoBuf latLng = new ProtoBuf(LocserverMessageTypes.GLAT_LNG);
        // Degrees are scaled by 1E7 and truncated to an int: 37.5 becomes 375000000 and -122.25
        // becomes -1222500000. Even 180 degrees, 1.8e9, stays below Integer.MAX_VALUE.
        latLng.setInt(1, (int)(lat * 1E7));
        latLng.setInt(2, (int)(lng * 1E7));
        ProtoBuf location = new ProtoBuf(LocserverMessageTypes.GLOCATION);
        location.setProtoBuf(1, latLng);
        location.setLong(6, System.currentTimeMillis());
        requestElement.setProtoBuf(3, location);
        ProtoBuf geocodeRequest = new ProtoBuf(LocserverMessageTypes.GGEOCODE_REQUEST);
        geocodeRequest.setInt(1, maxResults);
        requestElement.setProtoBuf(4, geocodeRequest);
        ProtoBuf request = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST);
        request.addProtoBuf(4, requestElement);

        // Create the platform profile and add it to the request.
        ProtoBuf platformProfile = createPlatformProfile(locale, null);
        request.setProtoBuf(1, platformProfile);

        // Add app profile if given.
        if (app != null) {
            ProtoBuf appProfile = new ProtoBuf(LocserverMessageTypes.GAPP_PROFILE);
            appProfile.setString(1, app);
            request.setProtoBuf(2, appProfile);
        }

        // Serialize the request into a byte array.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try {
            request.outputTo(payload);
        } catch (IOException e) {
            Log.w(TAG, "reverseGeocode(): unable to write request to payload");
            throw e;
        }

        // Create the response
        ProtoBuf response = new ProtoBuf(LocserverMessageTypes.GLOC_REPLY);

        // and submit it
        Request plainRequest = new PlainRequest("g:loc/ql", 0, payload.toByteArray());
        // The reply object is handed to the listener to fill, and the result read back below
        // replaces this reference.
        ProtoRequestListener listener = new ProtoRequestListener(response, null);
        plainRequest.setListener(listener);
        MobileServiceMux.getSingleton().submitRequest(plainRequest, true);

        try {
            // Blocks the calling thread for a bounded wait of 5000. An interrupt is reported to
            // the caller as an IOException.
            response = (ProtoBuf) listener.getAsyncResult().get(5000L);
        } catch (InterruptedException e) {
            Log.w(TAG, "reverseGeocode(): response timeout");
            throw new IOException("response time-out");
        }

        // A null result is reported as a parse failure.
        if (response == null) {
            throw new IOException("Unable to parse response from server");
        }

        // Only a nonzero top-level status throws. Every later missing piece returns normally and
        // leaves addrs unchanged.
        int statusCode = response.getInt(1);
        if (statusCode != 0) {
            Log.w(TAG, "reverseGeocode(): RPC failed with status " + statusCode);
            throw new IOException("RPC failed with status " + statusCode);
        }

        // If there is a platform key, update it in our cache.
        if (response.has(3)) {
            String key = response.getString(3);
            if (!TextUtils.isEmpty(key)) {
                setPlatformKey(key);
            }
        }

        if (!response.has(2)) {
            Log.w(TAG, "reverseGeocode(): no ReplyElement");
            return;
        }
        // The reply element is read from field 2, although request elements were written to field
        // 4. Only the first one is used.
        requestElement = response.getProtoBuf(2);

        statusCode = requestElement.getInt(1);
        if (statusCode != 0) {
            Log.w(TAG, "reverseGeocode(): GLS failed with status " + statusCode);
            return;
        }

        if (!requestElement.has(2)) {
            Log.w(TAG, "reverseGeocode(): no location in ReplyElement");
            return;
        }
        location = requestElement.getProtoBuf(2);
        if (!location.has(5)) {
            Log.w(TAG, "reverseGeocode(): no feature in GLocation");
            return;
        }
        // Results are appended, and addrs is not cleared first.
        getAddressFromProtoBuf(location, locale, addrs);
    }

    /**
     * Takes a forward geocode request from the Android {@link android.location.Geocoder} and
     * sends a request to the location server.
     * <p>
     * The bounding box is only sent when all four of its coordinates are non-zero.
     *
     * @param locale the locale for the address to return
     * @param app the name of the app making the request
     * @param locationName the name of the location to resolve
     * @param lowerLeftLatitude the southwest coordinate of the bounding box
     * @param lowerLeftLongitude the southwest coordinate of the bounding box
     * @param upperRightLatitude the northeast coordinate of the bounding box
     * @param upperRightLongitude the northeast coordinate of the bounding box
     * @param maxResults the maximum number of results to return
     * @param addrs the list of address objects into which results are written
     * @throws IOException when an IO error occurs
     */
    public static void forwardGeocode(Locale locale, String app, String locationName,
            double lowerLeftLatitude, double lowerLeftLongitude,
            double upperRightLatitude, double upperRightLongitude,
            int maxResults, List<Address> addrs) throws IOException {

        // Create a GLocationRequest and its elements.
        ProtoBuf requestElement = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST_ELEMENT);
        ProtoBuf location = new ProtoBuf(LocserverMessageTypes.GLOCATION);
        location.setLong(6, System.currentTimeMillis());
        // The search text goes in field 15, and no coordinates are set on the location.
        location.setString(15, locationName);
        requestElement.setProtoBuf(3, location);
        ProtoBuf geocodeRequest = new ProtoBuf(LocserverMessageTypes.GGEOCODE_REQUEST);
        geocodeRequest.setInt(1, maxResults);
        // A box with any coordinate exactly on the equator or the prime meridian is therefore
        // dropped, and the query is sent unbounded.
        if (lowerLeftLatitude != 0 && lowerLeftLongitude != 0 &&
                upperRightLatitude != 0 && upperRightLongitude != 0) {
            ProtoBuf latLngLL = new ProtoBuf(LocserverMessageTypes.GLAT_LNG);
            // Same 1E7 scaling as reverseGeocode(): 51.5 becomes 515000000.
            latLngLL.setInt(1, (int)(lowerLeftLatitude * 1E7));
            latLngLL.setInt(2, (int)(lowerLeftLongitude * 1E7));
            ProtoBuf latLngUR = new ProtoBuf(LocserverMessageTypes.GLAT_LNG);
            latLngUR.setInt(1, (int)(upperRightLatitude * 1E7));
            latLngUR.setInt(2, (int)(upperRightLongitude * 1E7));
            ProtoBuf rectangle = new ProtoBuf(LocserverMessageTypes.GRECTANGLE);
            rectangle.setProtoBuf(1, latLngLL);
            rectangle.setProtoBuf(2, latLngUR);
            geocodeRequest.setProtoBuf(3, rectangle);
        }
        requestElement.setProtoBuf(4, geocodeRequest);
        ProtoBuf request = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST);
        request.addProtoBuf(4, requestElement);

        // Create the platform profile and add it to the request.
        ProtoBuf platformProfile = createPlatformProfile(locale, null);
        request.setProtoBuf(1, platformProfile);

        // Add app profile if given.
        if (app != null) {
            ProtoBuf appProfile = new ProtoBuf(LocserverMessageTypes.GAPP_PROFILE);
            appProfile.setString(1, app);
            request.setProtoBuf(2, appProfile);
        }

        // Serialize the request into a byte array.
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try {
            request.outputTo(payload);
        } catch (IOException e) {
            Log.w(TAG, "forwardGeocode(): unable to write request to payload");
            throw e;
        }

        // Create the response
        ProtoBuf response = new ProtoBuf(LocserverMessageTypes.GLOC_REPLY);

        // and submit it
        Request plainRequest = new PlainRequest("g:loc/ql", 0, payload.toByteArray());
        ProtoRequestListener listener = new ProtoRequestListener(response, null);
        plainRequest.setListener(listener);
        MobileServiceMux.getSingleton().submitRequest(plainRequest, true);

        try {
            // Same bounded wait and interrupt handling as reverseGeocode().
            response = (ProtoBuf) listener.getAsyncResult().get(5000L);
        } catch (InterruptedException e) {
            Log.w(TAG, "forwardGeocode(): response timeout");
            throw new IOException("response time-out");
        }

        if (response == null) {
            throw new IOException("Unable to parse response from server");
        }

        // As in reverseGeocode(), only this status throws. Later gaps return with addrs unchanged.
        int statusCode = response.getInt(1);
        if (statusCode != 0) {
            Log.w(TAG, "forwardGeocode(): RPC failed with status " + statusCode);
            throw new IOException("RPC failed with status " + statusCode);
        }

        // If there is a platform key, update it in our cache.
        if (response.has(3)) {
            String key = response.getString(3);
            if (!TextUtils.isEmpty(key)) {
                setPlatformKey(key);
            }
        }

        if (!response.has(2)) {
            Log.w(TAG, "forwardGeocode(): no ReplyElement");
            return;
        }
        requestElement = response.getProtoBuf(2);

        statusCode = requestElement.getInt(1);
        if (statusCode != 0) {
            Log.w(TAG, "forwardGeocode(): GLS failed with status " + statusCode);
            return;
        }

        if (!requestElement.has(2)) {
            Log.w(TAG, "forwardGeocode(): no location in ReplyElement");
            return;
        }
        location = requestElement.getProtoBuf(2);
        if (!location.has(5)) {
            Log.w(TAG, "forwardGeocode(): no feature in GLocation");
            return;
        }
        getAddressFromProtoBuf(location, locale, addrs);
    }

    /**
     * Helper function which takes a ProtoBuf and extracts an Address structure from it.
     *
     * @param location the ProtoBuf of data from which we want to extract an address
     * @param locale the locale for the address to put in the result
     * @param addrs the address list into which our addresses should be put
     */
    private static void getAddressFromProtoBuf(ProtoBuf location, Locale locale,
            List<Address> addrs) {

        // Extract the latitude and longitude from the location if we have them. Lat and lon
        // are stored in the location if at all so set them in the address.  They get overwritten
        // by the address coordinates later on.
        double locationLat = -1.0;
        // -1.0 is a placeholder. It reaches an address only when location.has(1), and in that case
        // it has been overwritten.
        double locationLng = -1.0;
        if (location.has(1)) {
            ProtoBuf latLng = location.getProtoBuf(1);
            // Inverse of the 1E7 scaling: 375000000 becomes 37.5.
            locationLat = latLng.getInt(1) / 1.0e7;
            locationLng = latLng.getInt(2) / 1.0e7;
        }

        // For each feature in the protobuf, add a separate address object.
        for (int j = 0; j < location.getCount(5); ++j) {
            Address output = new Address(locale);
            ProtoBuf feature = location.getProtoBuf(5, j);
            output.setFeatureName(feature.getString(1));

            // Set lat and lon. These take precedence over the coordinates from the the location.
            if (feature.has(5)) {
                ProtoBuf latLng = feature.getProtoBuf(5);
                output.setLatitude(latLng.getInt(1) / 1.0e7);
                output.setLongitude(latLng.getInt(2) / 1.0e7);
            } else if (location.has(1)) {
                output.setLatitude(locationLat);
                output.setLongitude(locationLng);
            }

            // Set the address lines
            ProtoBuf structuredAddress = feature.getProtoBuf(3);
            for(int i = 0; i < structuredAddress.getCount(1); ++i) {
                String addressLine = structuredAddress.getString(1, i);
                // Line index i follows the order of the lines in the reply.
                output.setAddressLine(i, addressLine);
            }

            // Set the relevant information in the address object.
            for (int i = 0; i < structuredAddress.getCount(2); ++i) {
                ProtoBuf comp = structuredAddress.getProtoBuf(2, i);
                int type = comp.getInt(2);
                String name = comp.getString(1);
                // Unknown type codes are ignored, and a repeated code overwrites the earlier
                // value.
                switch (type) {
                case 1:
                    output.setCountryName(name);
                    break;
                case 2:
                    output.setCountryCode(name);
                    break;
                case 3:
                    output.setAdminArea(name);
                    break;
                case 4:
                    output.setSubAdminArea(name);
                    break;
                case 5:
                    output.setLocality(name);
                    break;
                case 6:
                    output.setSubLocality(name);
                    break;
                case 7:
                    output.setPremises(name);
                    break;
                case 8:
                    output.setThoroughfare(name);
                    break;
                case 9:
                    output.setSubThoroughfare(name);
                    break;
                case 10:
                    output.setPostalCode(name);
                    break;
                }
            }

            // Append it to our list of addresses.
            addrs.add(output);
        }
    }
}

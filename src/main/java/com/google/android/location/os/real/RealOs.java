/*
 * Backs the location engine's OS abstraction with Android services: alarms, wake and wifi locks,
 * wifi scans, clocks, storage directories, an AES key, sensors and memory figures. Most engine
 * calls are first recorded in the event log and are then passed to an Android system service or to
 * the CallbackRunner and GlsClient built in the constructor. The constructor loads
 * NlpParametersState before creating those helpers. registerCallbacks hands the callbacks to the
 * runner and starts it, while quit and join stop it, drain the shared single-thread executor,
 * cancel alarms and release held locks. Static helpers let callers migrate or delete the on-disk
 * state without an instance.
 */
package com.google.android.location.os.real;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.android.gsf.Gservices;
import com.google.android.location.R;
import com.google.android.location.activity.TravelDetectionManager;
import com.google.android.location.cache.PersistentState;
import com.google.android.location.data.LocatorResult;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.TravelDetectionType;
import com.google.android.location.os.Callbacks;
import com.google.android.location.os.Event;
import com.google.android.location.os.EventLog;
import com.google.android.location.os.LocationInterface;
import com.google.android.location.os.NlpParametersState;
import com.google.android.location.os.Os;
import com.google.android.location.utils.OnChangeListener;
import com.google.android.location.utils.Utils;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the {@link Os} interface using the real operating system in the Android
 * phone.
 */
public class RealOs implements Os, OnChangeListener<NlpParametersState> {
    public final Context context;
    private final NlpParametersState nlpParamsState;
    private final CallbackRunner callbackRunner;
    private final LocationReceiver locationReceiver;
    private final AlarmManager alarmManager;
    /**
     * One PendingIntent per alarm id: 0 is locator, 1 is cache updater and 2 is activity
     * detection, matching the broadcast actions. alarmReset and alarmCancel index this array
     * directly, so an id outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    private final PendingIntent[] alarmIntent = new PendingIntent[3];
    private final ExecutorService executor;
    private final EventLog eventLog;
    private final GlsClient glsClient;

    private final WifiManager wifiManager;
    // Tags of the wake locks and wifi locks, one per client id.
    private static final String[] WAKE_LOCK_TAGS = { "NetworkLocationLocator",
        "NetworkLocationCacheUpdater", "NetworkLocationActivityDetection" };
    /**
     * Index i of wakeLock, wakeLockAcquired and wifiLock all belong to the client id whose tag is
     * WAKE_LOCK_TAGS[i]. The boolean array records holding because the locks themselves are not
     * reference counted.
     */
    private final PowerManager.WakeLock[] wakeLock =
        new PowerManager.WakeLock[WAKE_LOCK_TAGS.length];
    private final boolean[] wakeLockAcquired = new boolean[WAKE_LOCK_TAGS.length];
    private final WifiManager.WifiLock[] wifiLock = new WifiManager.WifiLock[WAKE_LOCK_TAGS.length];
    private final SensorManager sensorManager;

    /**
     * Interface to the LocationManager service.
     */
    private final LocationManager locationManager;

    /**
     * Interface for passing location updates on to the user.
     */
    public interface LocationReceiver {
        /**
         * Notifies the user of a location.
         *
         * @param location The location.
         * @param travelDetectionType The travel detection type.
         */
        void locationReport(NetworkLocation location, TravelDetectionType travelDetectionType);

        /**
         * Returns the last known location.
         */
        LocationInterface getLastKnownLocation();
    }

    public RealOs(Context context, EventLog eventLog, LocationReceiver locationReceiver) {
        this.context = context;
        this.eventLog = eventLog;
        this.locationReceiver = locationReceiver;

        // this is passed before callbackRunner is assigned, which is why onChange checks for null.
        // Loading happens first so CallbackRunner and GlsClient receive an already loaded state
        // object.
        nlpParamsState = new NlpParametersState(this, this, this);
        nlpParamsState.load();

        callbackRunner = new CallbackRunner(context, nlpParamsState, eventLog);
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // All three intents use request code 0 and no flags and differ only by action, so each
        // alarm id gets its own PendingIntent and cancelling one leaves the others set.
        alarmIntent[0] = PendingIntent.getBroadcast(
                context, 0, new Intent(CallbackRunner.ALARM_WAKEUP_LOCATOR), 0);
        alarmIntent[1] = PendingIntent.getBroadcast(
                context, 0, new Intent(CallbackRunner.ALARM_WAKEUP_CACHE_UPDATER), 0);
        alarmIntent[2] = PendingIntent.getBroadcast(
                context, 0, new Intent(
                CallbackRunner.ALARM_WAKEUP_ACTIVITY_DETECTION), 0);
        // One daemon worker runs submitted tasks one at a time in submission order and does not
        // keep the process alive. getExecutor hands it out, and join shuts it down.
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable);
                    thread.setDaemon(true);
                    thread.setName("nlp-async-worker");
                    return thread;
                }
            });
        glsClient = new GlsClient(context, nlpParamsState, callbackRunner);
        PowerManager power = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        for (int i = 0; i < WAKE_LOCK_TAGS.length; i++) {
            wakeLock[i] = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAGS[i]);
            // With reference counting off, a single release undoes any number of acquires.
            // wakeLockAcquired rejects double calls instead.
            wakeLock[i].setReferenceCounted(false);
            wifiLock[i] =
                    wifiManager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, WAKE_LOCK_TAGS[i]);
            wifiLock[i].setReferenceCounted(false);
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Generates an AES encryption key, 256 bits in length, based on the Android ID for this
     * device.
     *
     * @throws IOException if the Android ID is not available.
     */
    private static SecretKey getEncryptionKey(Context context) throws IOException {
        long androidId;
        // Gservices yields the default 0 when no ID is stored, which the check below turns into an
        // IOException.
        if (GlsClient.USE_GSERVICES) {
            androidId = Gservices.getLong(context.getContentResolver(), "android_id", 0);
        } else {
            // Fixed non-zero ID when Gservices is not used.
            androidId = 1;
        }
        if (androidId == 0) {
            throw new IOException("no android ID; can't access encrypted cache");
        }
        // The 8 bytes of the ID, most significant first, repeated four times.
        byte[] key = new byte[32];
        for (int i = 0; i < key.length; ++i) {
            // For example, i = 9 gives 9 % 8 = 1 and a shift of 8 * 6 = 48, so key[9] holds the
            // same byte as key[1].
            key[i] = (byte) (androidId >>> (8 * (7 - i % 8)));
        }
        return new SecretKeySpec(key, "AES");
    }

    @Override
    public SecretKey getEncryptionKeyOrNull() {
        SecretKey encryptionKey = null;
        try {
            // Calls the instance overload, so a GET_ENCRYPTION_KEY event is logged too. On failure
            // the error is logged and null is returned instead of throwing.
            encryptionKey = getEncryptionKey();
        } catch (IOException e) {
            Logger.e("NetworkLocationRealOs", e.getMessage(), e);
        }
        return encryptionKey;
    }

    /**
     * Deletes the on-disk state files that are associated with the real OS.
     */
    public static void deleteState(Context context) {
        try {
            // A SecurityException from any of these three deletes skips the rest of this block.
            // The sensor cache directory and the platform key below are still handled.
            computeNlpStateFile(context).delete();
            computeSeenDevicesCacheFile(context).delete();
            computeInOutdoorHistoryFile(context).delete();
        } catch (SecurityException ex) {
            Logger.e("NetworkLocationRealOs", "Unable to delete nlp state file", ex);
        }
        try {
            Utils.deleteDirRecursive(getSensorCacheDir(context));
        } catch (Exception e) {
            Logger.e("NetworkLocationRealOs", "Unable to delete scache dir", e);
        }
        // Lies outside both try blocks, so it runs whatever happened to the file deletions.
        GlsClient.deletePlatformKey();
    }

    public NlpParametersState getNlpParamsState() {
        return nlpParamsState;
    }

    /**
     * Migrate state files of NetworkLocation from files dir to cache dir.
     */
    public static void migrateState(Context context) {
        // Delete old gls cache and platform key files.
        context.deleteFile("cache.cell");
        context.deleteFile("cache.wifi");
        context.deleteFile("gls.platform.key");
        context.deleteFile("nlp_GlsPlatformKey");

        // Same file name, but in the files directory rather than the cache directory used by
        // computeNlpStateFile.
        File oldNlpStateFile = new File(context.getFilesDir(), "nlp_state");
        File nlpStateFile = computeNlpStateFile(context);
        boolean renamed = false;
        try {
            // renameTo returns false when the old file is absent or cannot be moved. In that case
            // the else branch deletes the old name, so afterwards the state is either moved or
            // gone, never left in the files directory.
            renamed = oldNlpStateFile.renameTo(nlpStateFile);
        } catch (SecurityException ex) {
            Logger.e("NetworkLocationRealOs", "Unable to renamed old nlp state file", ex);
        }
        if (renamed) {
            // Only a file that was actually moved needs its permissions tightened.
            SdkSpecific.getInstance().makeFilePrivate(nlpStateFile);
        } else {
            context.deleteFile("nlp_state");
        }
    }

    private static File computeNlpStateFile(Context context) {
        File cacheDir = context.getCacheDir();
        return new File(cacheDir, "nlp_state");
    }

    private static File computeSeenDevicesCacheFile(Context context) {
        return new File(seenDevicesCacheDir(context), "nlp_devices");
    }

    public void setPeriod(int periodSeconds, boolean trigger) {
        callbackRunner.setPeriod(periodSeconds, trigger);
    }

    public void signalRmiRequest(NetworkLocation location) {
        callbackRunner.signalRmiRequest(location);
    }

    public void quit(boolean saveState) {
        callbackRunner.quit(saveState);
    }

    /**
     * Waits for the runner first so no new work reaches the executor, then waits up to 10 seconds
     * for queued tasks. Locks are released only where the flag shows them held, because
     * wakeLockRelease throws on an unheld id.
     */
    public void join() {
        callbackRunner.join();
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
        }
        // Cancel the alarms and release any wake locks still held.
        for (int i = 0; i < alarmIntent.length; i++) {
            alarmCancel(i);
        }
        for (int i = 0; i < WAKE_LOCK_TAGS.length; i++) {
            if (wakeLockAcquired[i]) {
                wakeLockRelease(i);
            }
        }
    }

    @Override
    public void registerCallbacks(Callbacks callbacks) {
        callbackRunner.start(callbacks);
    }

    @Override
    public void alarmReset(int alarmId, long timeMillisSinceBoot) {
        eventLog.addAlarmReset(alarmId, timeMillisSinceBoot);
        // The ELAPSED_REALTIME_WAKEUP clock shares its time base with millisSinceBoot and wakes
        // the device. Setting an alarm replaces any pending alarm for the same intent.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeMillisSinceBoot, alarmIntent[alarmId]);
    }

    @Override
    public void alarmCancel(int alarmId) {
        eventLog.addEvent(Event.ALARM_CANCEL);
        alarmManager.cancel(alarmIntent[alarmId]);
    }

    @Override
    public void cellRequestScan() {
        eventLog.addEvent(Event.CELL_REQUEST_SCAN);
        callbackRunner.cellRequestScan();
    }

    @Override
    public long millisSinceBoot() {
        eventLog.addEvent(Event.MILLIS_SINCE_BOOT);
        // This is the logged variant for the engine. The static sinceBootMillis serves callers
        // without an instance.
        return sinceBootMillis();
    }

    @Override
    public long millisSinceEpoch() {
        eventLog.addEvent(Event.MILLIS_SINCE_EPOCH);
        return sinceEpochMillis();
    }

    @Override
    public long bootTime() {
        return bootTimeMillis();
    }

    /**
     * elapsedRealtime counts from boot including deep sleep and is unaffected by wall-clock
     * changes.
     */
    public static long sinceBootMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * @return the milli seconds since 1970, this may be affected by the system clock.
     */
    public static long sinceEpochMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Example: a wall clock of 1,000,000 ms and 200,000 ms since boot give 800,000. Moving the
     * wall clock forward by 60,000 shifts the result by the same amount.
     */
    public static long bootTimeMillis() {
        // Relies on the system clock, which can change.
        return sinceEpochMillis() - sinceBootMillis();
    }

    @Override
    public File persistentStateDir() {
        eventLog.addEvent(Event.PERSISTENT_STATE_DIR);
        // Same cache directory that computeNlpStateFile and computeSeenDevicesCacheFile build on,
        // so deleteState and migrateState agree with it.
        return context.getCacheDir();
    }

    @Override
    public File seenDevicesCacheDir() {
        eventLog.addEvent(Event.SEEN_DEVICES_DIR);
        return seenDevicesCacheDir(context);
    }

    private static File seenDevicesCacheDir(Context context) {
        return context.getCacheDir();
    }

    @Override
    public File nlpParamsStateDir() {
        eventLog.addEvent(Event.NLP_PARAMS_STATE_DIR);
        // Uses the files directory rather than the cache directory, which the system may clear
        // when storage runs low.
        return context.getFilesDir();
    }

    @Override
    public void makeFilePrivate(File file) {
        eventLog.addEvent(Event.MAKE_FILE_PRIVATE);
        SdkSpecific.getInstance().makeFilePrivate(file);
    }

    @Override
    public SecretKey getEncryptionKey() throws IOException {
        eventLog.addEvent(Event.GET_ENCRYPTION_KEY);
        return getEncryptionKey(context);
    }

    @Override
    public void glsQuery(ProtoBuf request, ProtoBuf cellularPlatformProfile) {
        eventLog.addEvent(Event.GLS_QUERY);
        glsClient.query(request, cellularPlatformProfile);
    }

    @Override
    public void glsModelQuery(ProtoBuf request) {
        eventLog.addEvent(Event.GLS_MODEL_QUERY);
        glsClient.modelQuery(request);
    }

    @Override
    public void glsDeviceLocationQuery(ProtoBuf request) {
        eventLog.addEvent(Event.GLS_DEVICE_LOCATION_QUERY);
        glsClient.deviceLocationQuery(request);
    }

    @Override
    public void locationReport(NetworkLocation location, TravelDetectionType travelDetectionType) {
        // Every report is logged, including null or failed ones. Only a result with OK status and
        // a position reaches the receiver.
        eventLog.addLocationReport(location);
        if (location != null && location.bestResult != null &&
            location.bestResult.position != null &&
            location.bestResult.status == LocatorResult.ResultStatus.OK) {
            locationReceiver.locationReport(location, travelDetectionType);
        }
    }

    @Override
    public void stateCheckpoint(PersistentState state) {
        // The state writes itself, using this Os for directories, keys and file privacy.
        state.save(this);
    }

    @Override
    public void wakeLockAcquire(int id) {
        eventLog.addWakeLockAcquire(id);
        // Throws before touching any lock, so the flag and the real locks stay consistent.
        if (wakeLockAcquired[id]) {
            throw new RuntimeException("wakeLock " + id + " already acquired");
        }
        wakeLockAcquired[id] = true;
        wakeLock[id].acquire();
        wifiLock[id].acquire();
    }

    @Override
    public void wakeLockRelease(int id) {
        eventLog.addWakeLockRelease(id);

        if (!wakeLockAcquired[id]) {
            throw new RuntimeException("wakeLock " + id + " already released");
        } else {
            // Release order mirrors acquisition in reverse: wifi lock, then flag, then wake lock.
            wifiLock[id].release();
            wakeLockAcquired[id] = false;
            wakeLock[id].release();
        }
    }

    @Override
    public void wifiRequestScan() {
        eventLog.addEvent(Event.WIFI_REQUEST_SCAN);
        // Scan results arrive asynchronously; the boolean returned by startScan is not checked.
        wifiManager.startScan();
    }

    @Override
    public InputStream openMetricModelRawResource() {
        // A new stream is opened on each call, and the caller must close it.
        return new BufferedInputStream(context.getResources().openRawResource(R.raw.nlp_metricmodel));
    }

    @Override
    public LocationInterface getLastKnownLocation() {
        return locationReceiver.getLastKnownLocation();
    }

    @Override
    public BuildInfo getBuildInfo() {
        // Builds a fresh object on every call from the static Build fields.
        return new BuildInfo(Build.MANUFACTURER, Build.MODEL);
    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public void onChange(NlpParametersState source) {
        // May be called while loading in the constructor, before callbackRunner is set.
        if (callbackRunner != null) {
            callbackRunner.nlpParametersStateChanged(source);
        }
    }

    @Override
    public void onTravelModeDetected(
            final TravelDetectionManager.TravelDetectionResult travelDetectionResult) {
        callbackRunner.onTravelModeDetected(travelDetectionResult);
    }

    @Override
    public File getSensorCacheDir() {
        return getSensorCacheDir(context);
    }

    public static File getSensorCacheDir(Context context) {
        // Removed recursively by deleteState, unlike the single files there.
        return new File(context.getCacheDir(), "nlp_s");
    }

    public static File computeInOutdoorHistoryFile(Context context) {
        // Lives in the files directory, unlike the sensor cache, so clearing the cache keeps this
        // history.
        return new File(context.getFilesDir(), "nlp_ioh");
    }

    @Override
    public int getNlpMemoryKb() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // Total proportional set size of this process, which Debug reports in kilobytes.
        return memoryInfo.getTotalPss();
    }

    @Override
    public int getFreeMemoryKb() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memoryInfo);
        // availMem is in bytes, so 524,288,000 bytes becomes 512,000 KB. The int cast keeps values
        // up to about 2 TB.
        return (int) (memoryInfo.availMem / 1024);
    }

    @Override
    public boolean hasAccelerometer() {
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // A null or empty sensor list both mean there is no accelerometer.
        return sensors != null && sensors.size() > 0;
    }

    public void setActivityDetectionEnabled(final boolean enabled) {
        callbackRunner.setActivityDetectionEnabled(enabled);
    }
}

/*
 * Android service that hosts the network location provider: lifecycle callbacks and start intents
 * become calls on a ServiceThread that runs on its own HandlerThread, and a Binder stub forwards
 * remote calls to it. init must run in onCreate before the binder exists, because it starts the
 * thread and builds the EventLog that the ServiceThread and the static Logger write to. Start
 * intents register location or activity PendingIntents. The dumpsys dump and the binder's debug
 * methods share one text report of listener stats and the event log.
 */
package com.google.android.location.internal.server;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.google.android.location.data.NetworkLocation;
import com.google.android.location.internal.ILocationListener;
import com.google.android.location.internal.INetworkLocationInternal;
import com.google.android.location.os.EventLog;
import com.google.android.location.os.real.AndroidLogger;
import com.google.android.location.os.real.RealOs;
import com.google.android.location.os.real.SdkSpecific;
import com.google.android.location.utils.logging.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Network location provider implementation.
 */
public class NetworkLocationService extends Service {

  /**
   * Used both as the log tag and as the worker thread's name.
   */
  @SuppressWarnings("hiding")
  private static final String TAG = "gmmInternalNlpService";

  /**
   * Thread where the business logic happens.
   */
  private final HandlerThread thread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_DISPLAY);

  /**
   * @see ServiceThread
   */
  private ServiceThread serviceThread;

  /**
   * Binder object used to expose IPC methods to clients.
   */
  private Implementation binder;

  /**
   * The global event log object does not get initialized until init().
   */
  private EventLog eventLog;

  // Timestamps event log entries with the time since boot.
  public final EventLog.Timestamper timestamper = new EventLog.Timestamper() {
    // Boot-relative stamps line up with the sinceBoot value and the epoch offset that dump passes
    // to the event log.
    public long getNow() {
      return RealOs.sinceBootMillis();
    }
  };

  /**
   * Lazily initializes the service thread and the event log, optionally
   * writing to the debug log file if it already exists.
   */
  private synchronized void init() {
    // A null eventLog marks "not yet initialized". With the method synchronized, repeat calls do
    // nothing, so thread.start, which throws if called twice, runs only once.
    if (eventLog == null) {
      thread.start();
      // HandlerThread.getLooper blocks until the new thread has prepared its looper, so the
      // ServiceThread always gets a live looper.
      serviceThread = new ServiceThread(this, thread.getLooper());

      // The file is opened for reading only to test that it exists. File logging is switched on by
      // the file's presence and is never created here.
      boolean hasDebugLog = true;
      try {
        FileInputStream fin = openFileInput("nlp_debug_log");
        fin.close();
      } catch (FileNotFoundException e) {
        hasDebugLog = false;
      } catch (IOException e) {
        hasDebugLog = false;
      }

      PrintWriter writer = null;
      // Append mode keeps earlier entries. If opening fails, writer stays null and the EventLog
      // gets no file output.
      if (hasDebugLog) {
        try {
          BufferedOutputStream out = new BufferedOutputStream(
              openFileOutput("nlp_debug_log", Context.MODE_APPEND));
          writer = new PrintWriter(out);
        } catch (FileNotFoundException e) {
          Log.e(TAG, "debug log file missing for output!?");
        }
      }

      // Skip logcat when the ADB bugreport calls dump.
      AndroidLogger logcat =
          SdkSpecific.getInstance().adbBugreportCallsDump() ?
          null :
          new AndroidLogger();
      eventLog = new EventLog(timestamper, logcat, writer);

      // The log is handed over after the ServiceThread is built, so the thread briefly exists
      // without an event log.
      serviceThread.setEventLog(eventLog);
    }
  }

  // == android Service methods ==
  // Running on main service thread.

  @Override
  public void onCreate() {
    // Called before init, which opens files on this main thread.
    SdkSpecific.getInstance(). allowThreadDiskWrites();
    init();
    // Routes static Logger output into the event log; onDestroy undoes this by registering null.
    Logger.registerLogger(new AndroidLogger(eventLog));
    Logger.i(TAG, "onCreate " + this);
    binder = new Implementation();
    serviceThread.createService();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // A null intent is ignored.
    if (intent != null) {
      Log.i(TAG, "internal NLP onStart(" + intent.getAction() + ") " +
          getPackageName());
      if (intent.hasExtra("com.google.android.location.internal.EXTRA_PENDING_INTENT")) {
        PendingIntent pi =
            intent.getParcelableExtra("com.google.android.location.internal.EXTRA_PENDING_INTENT");

        // Try getting the period as a long first, then fall back to getInt.
        long periodMillis = intent.getLongExtra("com.google.android.location.internal.EXTRA_PERIOD_MILLIS",
            -1L);
        boolean debug = intent.getBooleanExtra("com.google.android.location.internal.EXTRA_DEBUG_INFO", false);
        // A sender that stored the period as an int gets -1 back from getLongExtra, because the
        // extra has the wrong type, so it is read again as an int. For example, an int 60000
        // becomes 60000L and is passed on as 60 seconds. A missing extra stays -1 and the request
        // is dropped.
        if (periodMillis == -1L) {
          periodMillis = intent.getIntExtra("com.google.android.location.internal.EXTRA_PERIOD_MILLIS",
              -1);
        }
        // The value is clamped to int range; after division by 1000 the int cast is exact, and
        // fractions truncate (90500 ms gives 90 s).
        periodMillis = Math.min(periodMillis, Integer.MAX_VALUE);

        if (pi != null && periodMillis >= 0) {
          String pkg = pi.getTargetPackage();
          // Debug info is kept only when the target package holds ACCESS_WIFI_STATE; otherwise
          // debug becomes false.
          if (debug) {
            boolean hasWifiPermission = getPackageManager().checkPermission(
                android.Manifest.permission.ACCESS_WIFI_STATE, pkg)
                == PackageManager.PERMISSION_GRANTED;
            Logger.i(TAG, "package " + pkg + " hasWifi? " + hasWifiPermission);
            debug = debug && hasWifiPermission;
          }

          Logger.i(TAG, "received pending intent from " + pkg + " " + pi);
          serviceThread.addLocationPendingIntent(pi, (int) (periodMillis / 1000),
              debug);
        }
      }
      // Checked separately from the location extra, so one intent can register both kinds of
      // PendingIntent.
      if (intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_PENDING_INTENT")) {
        PendingIntent pi =
            intent.getParcelableExtra("com.google.android.location.internal.EXTRA_ACTIVITY_PENDING_INTENT");
        if (pi != null) {
          String pkg = pi.getTargetPackage();
          Logger.i(TAG, "received activity pending intent from " + pkg);
          // Only packages accepted by ActivityDetectionWhitelist are registered; the rest are
          // logged and dropped.
          if (ActivityDetectionWhitelist.isInWhitelist(pkg)) {
              serviceThread.addActivityPendingIntent(pi);
          } else {
              Logger.i(TAG, "Rejecting request for activity detection. " +
                  "Application not in whitelist. " +
                  "Please contact lbs-team. " + pkg);
          }
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    Logger.i(TAG, "onDestroy");
    // The Logger stays registered until the last step, so shutdown messages still reach the event
    // log. Clearing binder makes any later onBind return null.
    serviceThread.destroyService();
    binder = null;

    Logger.d(TAG, "unregistering logger");
    // Unregister the AndroidLogger.
    Logger.registerLogger(null);
  }

  @Override
  protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    // fd and args are ignored; only the writer is used.
    dump(writer);
  }

  private void dump(PrintWriter writer) {
    // Both clocks are read back to back so their difference converts boot-relative stamps to wall
    // time, e.g. sinceBoot 5000 and sinceEpoch 1000005000 give an offset of 1000000000.
    long sinceBoot = RealOs.sinceBootMillis();
    long sinceEpoch = RealOs.sinceEpochMillis();
    // A fixed Locale.US keeps the output format the same whatever the device locale.
    SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS",
        Locale.US);
    String time = formatter.format(new Date(sinceEpoch));

    writer.print("elapsedRealtime ");
    writer.print(sinceBoot);
    writer.print(" is time ");
    writer.println(time);

    serviceThread.addLocationListenerStats(writer);

    if (eventLog != null) {
      // toEpoch = sinceEpoch - sinceBoot
      eventLog.dump(formatter, sinceEpoch - sinceBoot, sinceBoot, writer);
    }
  }

  /**
   * The implementation here does zero "real" work. It exists to do Binder
   * permission-checking and to forward the method call to a different
   * implementation on a different thread (probably running on the
   * ServiceThread).
   */
  private class Implementation extends INetworkLocationInternal.Stub {

    /**
     * Created when the Implementation is built in onCreate, so the outer service's context is
     * already available.
     */
    private final PackageManager packageManager = getPackageManager();

    @Override
    public void requestLocationUpdates(int periodSecs, ILocationListener listener,
        int maxLastKnownLocationSecs) {
      // Each remote method checks the caller first; afterwards the calling identity is cleared, so
      // the ServiceThread work runs as this service's own uid.
      checkPermissionsAndClearIdentity();
      serviceThread.addLocationListener(listener, periodSecs, maxLastKnownLocationSecs);
    }

    @Override
    public void cancelLocationUpdates(ILocationListener listener) {
      checkPermissionsAndClearIdentity();
      serviceThread.removeLocationListener(listener);
    }

    @Override
    public byte[] getRmiInfo(Location location) {
      checkPermissionsAndClearIdentity();

      // signalRmiRequest only fires when the looked-up location is a NetworkLocation, but debug
      // info is returned either way.
      Object reportedLocation = serviceThread.getReportedLocation(location);
      if (reportedLocation instanceof NetworkLocation) {
        serviceThread.signalRmiRequest((NetworkLocation)reportedLocation);
      }

      return serviceThread.getLocationDebugInfo(location, reportedLocation,
          eventLogString(location), true);
    }

    @Override
    public String getDebugDump() {
      checkPermissionsAndClearIdentity();

      StringBuilder sb = new StringBuilder();
      sb.append(getPackageName()).append('\n');
      // Passing null leaves out the "RMI for" header.
      sb.append(eventLogString(null));

      return sb.toString();
    }

    /**
     * Disallows access unless the calling Binder client is signed with the
     * same certificate as this service, then clears the calling identity.
     */
    private void checkPermissionsAndClearIdentity() {
      // The caller's uid must be read before clearCallingIdentity; after it, getCallingUid returns
      // this process's own uid, which the second read captures for the signature comparison.
      int caller = Binder.getCallingUid();
      Binder.clearCallingIdentity();
      int mine = Binder.getCallingUid();
      if (packageManager.checkSignatures(mine, caller) !=
          PackageManager.SIGNATURE_MATCH) {
        throw new SecurityException("Access is restricted to packages " +
            "signed with the same certificate.");
      }
    }

    private String eventLogString(Location location) {
      // 16000 is only the starting capacity; the stream grows as needed.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(16000);
      PrintWriter writer = new PrintWriter(baos);
      if (location != null) {
        writer.write("RMI for ");
        writer.write(location.toString());
        writer.write("\n");
      }
      // Reuses the outer dump so remote clients get the same text as dumpsys.
      NetworkLocationService.this.dump(writer);
      // Closing flushes the PrintWriter; without it, buffered text could be missing from the
      // returned string.
      writer.close();
      return baos.toString();
    }
  }
}

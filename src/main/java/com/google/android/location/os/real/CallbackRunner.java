/*
 * Moves Android system events and calls from other threads onto one dedicated looper thread, where
 * each event is handled in order by MyHandler and passed on to a Callbacks object. Most events are
 * also recorded in the EventLog. Alarm broadcasts, wifi and airplane-mode changes, screen changes
 * and telephony updates arrive through MyBroadcastReceiver and MyPhoneStateListener, which only
 * post messages. The public methods post messages in the same way. Callers construct the runner,
 * call start() once (it blocks until the thread has registered its listeners), then eventually
 * call quit() and join(). The handler, quitCalled and broadcastReceiver are guarded by lock, and
 * an alarm wake lock is acquired on the receiving side and released by the handler.
 */
package com.google.android.location.os.real;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.google.android.location.activity.TravelDetectionManager;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.os.Callbacks;
import com.google.android.location.os.Event;
import com.google.android.location.os.EventLog;
import com.google.android.location.os.NlpParametersState;
import com.google.android.location.utils.logging.Logger;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.util.List;

/**
 * Handles callbacks from Android, and forwards them on to the backend callback interface on a new thread.
 */
class CallbackRunner {
  
  /**
   * Used as the thread name, the wake lock tag and the log tag.
   */
  private static final String TAG = "NetworkLocationCallbackRunner";
  
  /** Messages sent to the handler */
  private static final int QUIT_MESSAGE = 1;
  private static final int GLS_QUERY_RESPONSE_MESSAGE = 2;
  private static final int SET_PERIOD_MESSAGE = 3;
  /**
   * arg1 of 1 means the cell changed and the stored signal strength must be reset; 0 keeps it.
   */
  private static final int CELL_SCAN_RESULTS_MESSAGE = 4;
  private static final int CELL_SIGNAL_STRENGTH_MESSAGE = 5;
  private static final int ALARM_RING_0_MESSAGE = 6;
  private static final int ALARM_RING_1_MESSAGE = 7;
  private static final int ALARM_RING_2_MESSAGE = 8;
  private static final int ALARM_RING_3_MESSAGE = 9;
  private static final int WIFI_SCAN_RESULTS_MESSAGE = 10;
  private static final int WIFI_STATE_CHANGED_MESSAGE = 11;
  private static final int AIRPLANE_MODE_CHANGED_MESSAGE = 12;
  private static final int SIGNAL_RMI_REQUEST_MESSAGE = 13;
  private static final int NLP_PARAMETERS_STATE_CHANGED_MESSAGE = 14;
  private static final int TRAVEL_MODE_DETECTED_MESSAGE = 15;
  private static final int ACTIVITY_DETECTION_ENABLED_MESSAGE = 16;
  private static final int GLS_MODEL_QUERY_RESPONSE_MESSAGE = 17;
  private static final int GLS_DEVICE_LOCATION_RESPONSE_MESSAGE = 18;
  private static final int SCREEN_STATE_CHANGED_MESSAGE = 19;

  /** Actions sent to alarm manager */
  private static final String ALARM_WAKEUP_LOCATOR_ACTION =
      "com.google.android.location.ALARM_WAKEUP_LOCATOR";
  /** Alarm actions of the ids 0, 1 and 2, as RealOs sets them */
  public static final String ALARM_WAKEUP_LOCATOR = ALARM_WAKEUP_LOCATOR_ACTION;
  /**
   * Delivered to the handler as alarm id 1.
   */
  public static final String ALARM_WAKEUP_CACHE_UPDATER =
      "com.google.android.location.ALARM_WAKEUP_CACHE_UPDATER";
  /**
   * Delivered to the handler as alarm id 2.
   */
  public static final String ALARM_WAKEUP_ACTIVITY_DETECTION =
      "com.google.android.location.ALARM_WAKEUP_ACTIVITY_DETECTION";

  /**
   * Held around every post and around quit(), so a message can never be posted after quitCalled is
   * set or after the receiver is unregistered.
   */
  private final Object lock = new Object();  // to lock handler
  private final Context context;
  private final MyPhoneStateListener phoneStateListener;
  private final EventLog eventLog;
  /**
   * One acquire per alarm broadcast and one release per handled alarm message, so the device stays
   * awake from broadcast until the callback returns.
   */
  private final PowerManager.WakeLock alarmWakeLock;
  private Callbacks callbacks;
  private Handler handler;
  private final MyRunnable runnable;
  private final Thread thread;
  /**
   * Set once, under lock; once it is true, every sendMessage overload drops its message.
   */
  private boolean quitCalled = false;  // don't call quit twice
  private boolean gpsOn = false;
  private MyBroadcastReceiver broadcastReceiver;

  /**
   * Only builds the objects; the thread is not running until start() is called.
   */
  CallbackRunner(Context context, NlpParametersState nlpParamsState, EventLog eventLog) {
    this.context = context;
    this.eventLog = eventLog;
    phoneStateListener = new MyPhoneStateListener();
    runnable = new MyRunnable();
    thread = new Thread(null, runnable, TAG);
    alarmWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    // Reference counting lets overlapping alarms nest: two broadcasts acquire twice, and the lock
    // is held until both messages are handled.
    alarmWakeLock.setReferenceCounted(true);
  }

  /**
   * callbacks is stored before thread.start(), so run() sees it. The method returns only after
   * run() has created the handler and registered the receiver and listener; interrupts are
   * swallowed and the wait is retried.
   */
  public void start(Callbacks callbacks) {
    this.callbacks = callbacks;
    thread.start();
    // careful -- thread takes a while to start up
    synchronized (runnable) {
      // The loop covers the case where run() set the flag before this thread waited, and also
      // spurious wakeups.
      while (!runnable.monitoringEvents) {
        try {
          runnable.wait();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  private class MyRunnable implements Runnable {

    /**
     * Read and written only while holding this runnable's monitor, paired with wait/notify.
     */
    boolean monitoringEvents = false;

    public void run() {

      // initialize the looper for the callback thread
      // this thread runs with raised priority
      android.os.Process.setThreadPriority(
          android.os.Process.THREAD_PRIORITY_DISPLAY);
      // Must come before MyHandler is constructed so that the handler binds to this thread's
      // looper.
      Looper.prepare();

      // this handler will handle all the messages coming from the 
      // scheduling thread (main) or the various broadcast receivers
      synchronized (lock) {
        // Written under lock so that senders on other threads see the handler once start() has
        // returned.
        handler = new MyHandler();
      }

      IntentFilter intentFilter = new IntentFilter();
      // track airplane mode
      intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
      // wake up the location service at specified intervals
      intentFilter.addAction(ALARM_WAKEUP_LOCATOR_ACTION);
      intentFilter.addAction(ALARM_WAKEUP_CACHE_UPDATER);
      intentFilter.addAction(ALARM_WAKEUP_ACTIVITY_DETECTION);
      // new wifi scan results available
      intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
      // wifi enabled/disabled
      intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
      // screen on/off
      intentFilter.addAction(Intent.ACTION_SCREEN_ON);
      intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

      // register the receiver on the handler thread
      // don't create the receiver if quit has already been called
      synchronized (lock) {
        // If quit() already ran, no receiver is registered, so none is left behind to unregister.
        if (!quitCalled) {
          broadcastReceiver = new MyBroadcastReceiver();
          // Registered without a handler argument, so onReceive runs on the application's main
          // thread; it only hands work over by posting messages.
          context.registerReceiver(broadcastReceiver, intentFilter);
        }
      }
     
      // these will send us messages on this handler's message queue
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // Cell location, signal strength and data connection events each become a message on this
      // handler's queue.
      tm.listen(phoneStateListener,
          PhoneStateListener.LISTEN_CELL_LOCATION |
          PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
          PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
      // notify the main thread that we're ready to handle events
      synchronized (this) {
        // Wakes start(), which is waiting on this same monitor.
        monitoringEvents = true;
        notify();
      }

      // Load the saved state before any event is handled.
      callbacks.initialize();
      // Initialize current wifi state and broadcast result.
      WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      // The initial wifi and airplane states go straight to callbacks, not through a message, so
      // they are not recorded in eventLog.
      callbacks.wifiStateChanged(wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
      // Initial airplane mode state.
      callbacks.airplaneModeChanged(isAirplaneModeEnabled(context));

      // Blocks until the QUIT_MESSAGE case quits the looper; then run() returns and the thread
      // ends.
      Looper.loop();
    }

  }

  /** Change rate at which we update the estimate from the network locator */
  public void setPeriod(int periodSecs, boolean trigger) {
    // For example, setPeriod(60, true) posts arg1=60, arg2=1, and the handler calls
    // callbacks.setPeriod(60, true).
    sendMessage(SET_PERIOD_MESSAGE, periodSecs, trigger ? 1 : 0);
  }

  /**
   * Repeat calls do nothing. saveState travels as arg1 and reaches callbacks.quit on the handler
   * thread.
   */
  public void quit(boolean saveState) {
    synchronized (lock) {
      if (!quitCalled) {
        Logger.d(TAG, "quit");
        quitCalled = true;
        
        if (broadcastReceiver != null) {
          // Done under lock, so no broadcast can post after this point.
          context.unregisterReceiver(broadcastReceiver);
        }
  
        // sent directly, since sendMessage drops messages once quit was called
        Message.obtain(handler, QUIT_MESSAGE, saveState ? 1 : 0, 0).sendToTarget();
      }
    }
  }

  /** Waits for CallbackRunner thread to exit. Also release any wakelocks that may be held. */
  public void join() {
    // Retries after each interrupt, so the method returns only once the thread has really ended.
    while (true) {
      try {
        thread.join();
        break;
      } catch (InterruptedException e) {
        // ignore
      }
    }

    // Make sure that the other thread released all its wakelocks.
    while (this.alarmWakeLock.isHeld()) {
      this.alarmWakeLock.release();
    }
  }

  /** Handle messages on our own thread */
  private final class MyHandler extends Handler {

    /** Used to get cell and data connection state updates */
    private final TelephonyManager telephonyManager =
      (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    
    /**
     * Signal strength kept since the last cell change; -9999 is the value used when none has been
     * seen since then, and it is handed to RealCellState as is.
     */
    private int lastSignalStrength = -9999;

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case QUIT_MESSAGE: {
          // Telephony updates stop first, so no further cell messages arrive during shutdown.
          telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
          callbacks.quit(msg.arg1 != 0);
          // Ends Looper.loop() in run(), which lets join() return.
          Looper.myLooper().quit();
          break;
        }
        case GLS_QUERY_RESPONSE_MESSAGE: {
          eventLog.addEvent(Event.GLS_QUERY_RESPONSE);
          callbacks.glsQueryResponse((ProtoBuf) msg.obj);
          break;
        }
        case SET_PERIOD_MESSAGE: {
          eventLog.addSetPeriod(msg.arg1, msg.arg2 != 0);
          callbacks.setPeriod(msg.arg1, msg.arg2 != 0);
          break;
        }
        case CELL_SCAN_RESULTS_MESSAGE: {
          // 1 comes from a cell or data connection change; 0 comes from cellRequestScan, which
          // keeps the last strength.
          if (msg.arg1 == 1) {
            lastSignalStrength = -9999;  // reset for new cell
          }
          RealCellState cellState = null;
          CellLocation cellLocation = telephonyManager.getCellLocation();
          // With no cell location, cellState stays null and null is still logged and passed to
          // callbacks.
          if (cellLocation != null) {
            cellState = new RealCellState(telephonyManager, cellLocation,
                lastSignalStrength, SystemClock.elapsedRealtime());
          }
          eventLog.addCellScanResults(cellState);
          callbacks.cellScanResults(cellState);
          break;
        }
        case CELL_SIGNAL_STRENGTH_MESSAGE: {
          SignalStrength signalStrength = (SignalStrength) msg.obj;
          // GSM reports getGsmSignalStrength and CDMA reports dBm, and both are stored in the same
          // field and passed on unchanged.
          if (signalStrength.isGsm()) {
            lastSignalStrength = signalStrength.getGsmSignalStrength();
          } else { // CDMA
            lastSignalStrength = signalStrength.getCdmaDbm();
          }
          eventLog.addCellSignalStrength(lastSignalStrength);
          callbacks.cellSignalStrength(lastSignalStrength);
          break;
        }
        case ALARM_RING_0_MESSAGE: {
          eventLog.addAlarmRing(0);
          callbacks.alarmRing(0);
          // Pairs with the acquire in onReceive and happens only after the callback returns.
          alarmWakeLock.release();
          break;
        }
        case ALARM_RING_1_MESSAGE: {
          eventLog.addAlarmRing(1);
          callbacks.alarmRing(1);
          alarmWakeLock.release();
          break;
        }
        case ALARM_RING_2_MESSAGE: {
          eventLog.addAlarmRing(2);
          callbacks.alarmRing(2);
          alarmWakeLock.release();
          break;
        }
        case ALARM_RING_3_MESSAGE: {
          eventLog.addAlarmRing(3);
          callbacks.alarmRing(3);
          alarmWakeLock.release();
          break;
        }
        case WIFI_SCAN_RESULTS_MESSAGE: {
          // The scan was built on the receiving thread, with its timestamp taken before the
          // results were read.
          RealWifiScan wifiScan = (RealWifiScan) msg.obj;
          eventLog.addWifiScanResults(wifiScan);
          callbacks.wifiScanResults(wifiScan);
          break;
        }
        case WIFI_STATE_CHANGED_MESSAGE: {
          boolean enabled = msg.arg1 != 0;
          eventLog.addWifiStateChanged(enabled);
          callbacks.wifiStateChanged(enabled);
          break;
        }
        case AIRPLANE_MODE_CHANGED_MESSAGE: {
          boolean enabled = msg.arg1 != 0;
          eventLog.addAirplaneModeChanged(enabled);
          callbacks.airplaneModeChanged(enabled);
          break;
        }
        // The screen and later cases are forwarded to callbacks only, without an eventLog entry.
        case SCREEN_STATE_CHANGED_MESSAGE: {
          callbacks.screenStateChanged(msg.arg1 != 0);
          break;
        }
        case SIGNAL_RMI_REQUEST_MESSAGE: {
          callbacks.signalRmiRequest((NetworkLocation) msg.obj);
          break;
        }
        case NLP_PARAMETERS_STATE_CHANGED_MESSAGE: {
          callbacks.nlpParametersStateChanged((NlpParametersState) msg.obj);
          break;
        }
        case TRAVEL_MODE_DETECTED_MESSAGE: {
          callbacks.onTravelModeDetected((TravelDetectionManager.TravelDetectionResult) msg.obj);
          break;
        }
        case ACTIVITY_DETECTION_ENABLED_MESSAGE: {
          callbacks.onActivityDetectionEnabled(msg.arg1 != 0);
          break;
        }
        case GLS_MODEL_QUERY_RESPONSE_MESSAGE: {
          callbacks.glsModelQueryResponse((ProtoBuf) msg.obj);
          break;
        }
        case GLS_DEVICE_LOCATION_RESPONSE_MESSAGE: {
          callbacks.glsDeviceLocationResponse((ProtoBuf) msg.obj);
          break;
        }
        default: {
          // Unknown codes are logged and otherwise ignored.
          Logger.e(TAG, "unexpected message " + msg.what);
          break;
        }
      }
    }
  }

  /**
   * Reads the global setting directly, with a default of 0, so a missing setting counts as
   * airplane mode off.
   */
  private static boolean isAirplaneModeEnabled(Context context) {
    return 1 == Settings.System.getInt(
        context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);        
  }

  /** Receives broadcasts from various sources */
  private class MyBroadcastReceiver extends BroadcastReceiver {

    private final WifiManager wifiManager =
        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Forward events to our handler thread
      if (ALARM_WAKEUP_LOCATOR_ACTION.equals(action)) {
        // Prevent the phone from sleeping while the work is being done.
        alarmWakeLock.acquire();
        sendMessage(ALARM_RING_0_MESSAGE);
      } else if (ALARM_WAKEUP_CACHE_UPDATER.equals(action)) {
        // handled as alarmRing(1)
        alarmWakeLock.acquire();
        sendMessage(ALARM_RING_1_MESSAGE);
      } else if (ALARM_WAKEUP_ACTIVITY_DETECTION.equals(action)) {
        // handled as alarmRing(2)
        alarmWakeLock.acquire();
        sendMessage(ALARM_RING_2_MESSAGE);
      } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
        // The time is taken before the results are fetched and becomes the scan's timestamp.
        long now = SystemClock.elapsedRealtime();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        // If getScanResults returns null, no message is posted.
        if (scanResults != null) {
          RealWifiScan wifiScan = RealWifiScan.create(now, scanResults);
          sendMessage(WIFI_SCAN_RESULTS_MESSAGE, wifiScan);
        }
      } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
        // Only ENABLED and DISABLED produce a message; intermediate and unknown states return
        // early. arg2 of -1 is not read by the handler.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
            WifiManager.WIFI_STATE_UNKNOWN);
        boolean enabled;
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
          enabled = true;
        } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
          enabled = false;
        } else {
          return;
        }
        sendMessage(WIFI_STATE_CHANGED_MESSAGE, enabled ? 1 : 0, -1);
      } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
        // Uses the current setting instead of any intent extra.
        sendMessage(AIRPLANE_MODE_CHANGED_MESSAGE,
            isAirplaneModeEnabled(context) ? 1 : 0, -1);
      } else if (Intent.ACTION_SCREEN_ON.equals(action)
          || Intent.ACTION_SCREEN_OFF.equals(action)) {
        // arg1 is 1 for screen on and 0 for screen off.
        sendMessage(SCREEN_STATE_CHANGED_MESSAGE, Intent.ACTION_SCREEN_ON.equals(action) ? 1 : 0,
            -1);
      } else {
        Logger.e(TAG, "Unexpected action " + action);
      }
    }

  }

  /**
   * Turns telephony callbacks into messages; the locking in sendMessage makes posting from the
   * telephony callback thread consistent with quit().
   */
  private final class MyPhoneStateListener extends PhoneStateListener {

    @Override
    public void onCellLocationChanged(CellLocation cellLocation) {
      // reset signal strength
      sendMessage(CELL_SCAN_RESULTS_MESSAGE, 1, 0);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
      // The SignalStrength object is passed through as obj and read on the handler thread.
      sendMessage(CELL_SIGNAL_STRENGTH_MESSAGE, signalStrength);
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
      // treated like a cell change: reset signal strength and rescan
      sendMessage(CELL_SCAN_RESULTS_MESSAGE, 1, 0);
    }

  }

  public void cellRequestScan() {
    // arg1 of 0 keeps lastSignalStrength, so a requested scan reports the most recent strength for
    // the current cell.
    sendMessage(CELL_SCAN_RESULTS_MESSAGE, 0, 0);
  }

  /**
   * Like the other public forwarders, this only posts a message and can be called from any thread;
   * the callback runs later on the runner thread.
   */
  public void glsQueryResponse(ProtoBuf response) {
    sendMessage(GLS_QUERY_RESPONSE_MESSAGE, response);
  }

  public void glsModelQueryResponse(ProtoBuf response) {
    sendMessage(GLS_MODEL_QUERY_RESPONSE_MESSAGE, response);
  }

  public void glsDeviceLocationResponse(ProtoBuf response) {
    sendMessage(GLS_DEVICE_LOCATION_RESPONSE_MESSAGE, response);
  }

  public void signalRmiRequest(NetworkLocation location) {
    sendMessage(SIGNAL_RMI_REQUEST_MESSAGE, location);
  }

  public void nlpParametersStateChanged(NlpParametersState nlpParamsState) {
    sendMessage(NLP_PARAMETERS_STATE_CHANGED_MESSAGE, nlpParamsState);
  }

  public void onTravelModeDetected(TravelDetectionManager.TravelDetectionResult result) {
    sendMessage(TRAVEL_MODE_DETECTED_MESSAGE, result);
  }

  public void setActivityDetectionEnabled(boolean enabled) {
    sendMessage(ACTIVITY_DETECTION_ENABLED_MESSAGE, enabled ? 1 : 0, 0);
  }

  /**
   * Every overload checks quitCalled under lock and silently drops the message after quit; each
   * assumes start() has already set handler.
   */
  private void sendMessage(int what) {
    synchronized (lock) {
      if (!quitCalled) {
        Message.obtain(handler, what).sendToTarget();
      }
    }
  }

  /**
   * Used for events whose payload fits in two ints, such as booleans encoded as 1 or 0.
   */
  private void sendMessage(int what, int arg1, int arg2) {
    synchronized (lock) {
      if (!quitCalled) {
        Message.obtain(handler, what, arg1, arg2).sendToTarget();
      }
    }
  }

  /**
   * Used for events that carry an object payload, which the handler casts back to the type
   * expected for that code.
   */
  private void sendMessage(int what, Object obj) {
    synchronized (lock) {
      if (!quitCalled) {
        Message.obtain(handler, what, obj).sendToTarget();
      }
    }
  }

}

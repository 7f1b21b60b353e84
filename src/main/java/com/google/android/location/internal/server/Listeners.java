/*
 * Keeps the clients of a location provider in three collections: remote ILocationListener
 * callbacks keyed by binder, PendingIntent location receivers, and PendingIntent activity
 * receivers. Location and enabled-state reports go to the first two; a listener whose call throws
 * RemoteException, or an intent receiver whose PendingIntent is cancelled, is removed during that
 * same iteration. After any add, remove or drop, minPeriodSecs is recomputed from the remaining
 * listeners and location receivers, so callers read getMinPeriodSecs to learn the shortest update
 * period currently requested.
 */
package com.google.android.location.internal.server;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.PendingIntent.OnFinished;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.RemoteException;

import com.google.android.location.internal.ILocationListener;
import com.google.android.location.utils.logging.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Stores the currently registered listeners.
 */
class Listeners {
  /**
   * Keyed by listener.asBinder(), so adding the same remote listener again replaces its entry and
   * period instead of adding a second one.
   */
  private final Map<Object, Receiver> listeners = new HashMap<Object, Receiver>(2);

  /**
   * IntentReceiver defines no equals or hashCode here, so each add creates a distinct entry, even
   * for the same PendingIntent.
   */
  private final Set<LocationIntentReceiver> locationIntentReceivers =
      new HashSet<LocationIntentReceiver>(1);

  /**
   * Activity receivers are only added and counted in this class; they never affect minPeriodSecs
   * and are not pruned by any report method.
   */
  private final Set<IntentReceiver> activityIntentReceivers = new HashSet<IntentReceiver>(1);

  /**
   * Integer.MAX_VALUE means no listener or location receiver is registered, so no period is
   * requested.
   */
  private int minPeriodSecs = Integer.MAX_VALUE;
  private final int nlpReleaseVersion;

  /**
   * Packages up all the information relating to a Listener.
   */
  private static final class Receiver {
    final ILocationListener listener;
    final int periodSecs;

    Receiver(ILocationListener listener, int periodSecs) {
      this.listener = listener;
      this.periodSecs = periodSecs;
    }
  }

  /**
   * Pairs a PendingIntent with a partial wake lock that is held from each send until that delivery
   * finishes.
   */
  private static class IntentReceiver implements OnFinished {
    final PendingIntent pendingIntent;
    final WakeLock wakelock;

    IntentReceiver(PendingIntent pendingIntent, WakeLock wakelock) {
      this.pendingIntent = pendingIntent;
      this.wakelock = wakelock;
    }

    /**
     * Delivers the intent to the given context.
     *
     * @param intent the intent to deliver.
     * @return false if the pending intent was cancelled in the meantime.
     *    true if it was successfully delivered.
     */
    boolean deliverIntent(Context context, Intent intent) {

      // hold a wake lock whilst we fire
      synchronized (this) {
        // Acquired before sending so the device stays awake until the delivery completes; every
        // acquire is matched by exactly one release, either in onSendFinished or in the cancelled
        // branch below.
        wakelock.acquire();
      }
      try {
        Logger.d("GmmNetworkLocationListeners", "sending to " + pendingIntent);
        // Passing this as the OnFinished callback is what makes onSendFinished release the lock
        // once delivery ends.
        pendingIntent.send(context, 0, intent, this, null);
        return true;
      } catch (CanceledException e) {
        Logger.i("GmmNetworkLocationListeners", "pendingIntent cancelled " + pendingIntent);
        // clean any wakelock state
        synchronized (this) {
          // A cancelled send produces no completion callback, so the lock must be released here or
          // it would stay held.
          wakelock.release();
        }
        return false;
      }
    }

    // from the PendingIntent.OnFinished interface
    public void onSendFinished(PendingIntent pendingintent, Intent intent, int resultCode,
        String resultData, Bundle resultExtras) {
      // the intent has been delivered, release the wakelock
      synchronized (this) {
        wakelock.release();
      }
    }
  }

  /**
   * Adds the requested update period and whether this client wants locations that carry debug
   * information.
   */
  private static class LocationIntentReceiver extends IntentReceiver {
    final int periodSecs;
    final boolean needsDebugInfo;

    LocationIntentReceiver(PendingIntent pendingIntent, int periodSecs, WakeLock wakelock,
        boolean needsDebugInfo) {
      super(pendingIntent, wakelock);
      this.periodSecs = periodSecs;
      this.needsDebugInfo = needsDebugInfo;
    }
  }

  /**
   * @param nlpReleaseVersion The release version of the NLP.
   */
  Listeners(int nlpReleaseVersion) {
    this.nlpReleaseVersion = nlpReleaseVersion;
  }

  /**
   * Gets the minimum period currently needed.
   */
  int getMinPeriodSecs() {
    return minPeriodSecs;
  }

  /**
   * Adds a location listener;
   */
  void add(ILocationListener listener, int periodSecs) {
    // Re-registering the same binder overwrites the old period, and the minimum is then
    // recomputed.
    listeners.put(listener.asBinder(), new Receiver(listener, periodSecs));
    listenersChanged();
  }

  /**
   * Removes a location listener.
   */
  void remove(ILocationListener listener) {
    listeners.remove(listener.asBinder());
    listenersChanged();
  }


  /**
   * Adds a location listener bound to an application-owned PendingIntent.
   *
   * @param context the context to use for the pending intent delivery
   * @param debug true to receive locations that carry debug information
   */
  void addLocationPendingIntent(Context context, PendingIntent pendingIntent, int periodSecs,
      Location lastKnownLocation, boolean debug) {
    PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    WakeLock wakelock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        "NLP PendingIntent client in " + pendingIntent.getTargetPackage());
    LocationIntentReceiver receiver =
        new LocationIntentReceiver(pendingIntent, periodSecs, wakelock, debug);

    // Added before the initial delivery, and the result of that delivery is ignored, so a
    // cancelled intent stays registered until a later report fails to deliver to it.
    locationIntentReceivers.add(receiver);
    if (lastKnownLocation != null) {
      // send the last known location right away
      Intent intent = newCallbackIntent();
      intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, lastKnownLocation);
      receiver.deliverIntent(context, intent);
    }
    listenersChanged();
  }

  void addActivityPendingIntent(Context context, PendingIntent pendingIntent) {
    PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    WakeLock wakelock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        "NLP ActivityPendingIntent client in " + pendingIntent.getTargetPackage());
    IntentReceiver receiver = new IntentReceiver(pendingIntent, wakelock);
    activityIntentReceivers.add(receiver);
  }

  /**
   * Counts activity receivers only; location receivers and binder listeners are not included.
   */
  int getActivityListenerCount() {
    return activityIntentReceivers.size();
  }

  private Intent newCallbackIntent() {
    Intent intent = new Intent();
    // Every callback intent carries the release version, whatever else it holds.
    intent.putExtra(
        "com.google.android.location.internal.EXTRA_RELEASE_VERSION", nlpReleaseVersion);
    return intent;
  }

  /**
   * Notifies all interested listeners of location changes, and cleans up those that are out of date.
   */
  void reportLocation(Context context, Location location, Location locationWithDebugInfo) {
    boolean listenersChanged = false;

    Iterator<Entry<Object, Receiver>> iterator = listeners.entrySet().iterator();
    while (iterator.hasNext()) {
      Entry<Object, Receiver> entry = iterator.next();
      Receiver receiver = entry.getValue();
      try {
        receiver.listener.onLocationChanged(location);
      } catch (RemoteException e) {
        Logger.d("GmmNetworkLocationListeners", "dropping listener");
        // Removing through the iterator lets the map be changed while it is being walked.
        iterator.remove();
        listenersChanged = true;
      }
    }

    // Two passes share the receiver set: the first sends the plain location to receivers with
    // needsDebugInfo false, the second sends the debug location to those with it true, so each
    // receiver gets exactly one of the two.
    listenersChanged |= notifyLocationIntentReceivers(context, location, false);
    listenersChanged |= notifyLocationIntentReceivers(context, locationWithDebugInfo, true);
    if (listenersChanged) {
      listenersChanged();
    }
  }

  private boolean notifyLocationIntentReceivers(
      Context context, Location location, boolean debug) {
    boolean listenersChanged = false;
    Intent intent = null;
    // report out to intent receivers
    for (Iterator<LocationIntentReceiver> iterator = locationIntentReceivers.iterator();
        iterator.hasNext(); /**/) {
      // Built lazily on the first receiver and then reused for all of them, so no intent is
      // created when the set is empty.
      if (intent == null) {
        intent = newCallbackIntent();
        intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
      }
      LocationIntentReceiver receiver = iterator.next();
      // Receivers whose flag does not match this pass are skipped and are not checked for
      // cancellation.
      if (debug == receiver.needsDebugInfo) {
        if (!receiver.deliverIntent(context, intent)) {
          Logger.d("GmmNetworkLocationListeners", "dropping intent receiver"
              + receiver.pendingIntent);
          iterator.remove();
          listenersChanged = true;
        }
      }
    }
    return listenersChanged;
  }


  /**
   * Notifies all interested listeners of enabled/disabled, and cleans up those that are out of date.
   */
  void reportEnabled(Context context, boolean enabled) {
    boolean listenersChanged = false;

    Iterator<Entry<Object, Receiver>> iterator = listeners.entrySet().iterator();
    while (iterator.hasNext()) {
      Entry<Object, Receiver> entry = iterator.next();
      Receiver receiver = entry.getValue();
      try {
        if (enabled) {
          receiver.listener.onProviderEnabled();
        } else {
          receiver.listener.onProviderDisabled();
        }
      } catch (RemoteException e) {
        Logger.d("GmmNetworkLocationListeners", "dropping listener");
        iterator.remove();
        listenersChanged = true;
      }
    }

    Intent intent = null;
    // Unlike location reports, the enabled state goes to every location receiver regardless of its
    // debug flag; activity receivers get nothing.
    for (Iterator<LocationIntentReceiver> iter = locationIntentReceivers.iterator();
        iter.hasNext(); /**/) {
      if (intent == null) {
        intent = newCallbackIntent();
        intent.putExtra(LocationManager.KEY_PROVIDER_ENABLED, enabled);
      }
      IntentReceiver receiver = iter.next();
      if (!receiver.deliverIntent(context, intent)) {
        Logger.d("GmmNetworkLocationListeners",
            "dropping intent receiver" + receiver.pendingIntent);
        iter.remove();
        listenersChanged = true;
      }
    }
    // The minimum is recomputed only when something was dropped, because a successful delivery
    // leaves the periods unchanged.
    if (listenersChanged) {
      listenersChanged();
    }
  }

  /**
   * Called when the listeners set has changed, recomputes the listener that
   * expects the soonest update.
   */
  private void listenersChanged() {
    // The minimum is reset and then folded over both sets; for example, listeners with 60 and 20
    // seconds plus a location receiver with 30 give 20, and with no entries it stays MAX_VALUE.
    minPeriodSecs = Integer.MAX_VALUE;

    Iterator<Entry<Object, Receiver>> iterator = listeners.entrySet().iterator();
    while (iterator.hasNext()) {
      Entry<Object, Receiver> entry = iterator.next();
      Receiver receiver = entry.getValue();
      Logger.d("GmmNetworkLocationListeners", "Still have listener " + receiver.listener);
      minPeriodSecs = Math.min(minPeriodSecs, receiver.periodSecs);
    }

    for (LocationIntentReceiver receiver : locationIntentReceivers) {
      Logger.d("GmmNetworkLocationListeners",
          "Still have pending intent " + receiver.pendingIntent);
      minPeriodSecs = Math.min(minPeriodSecs, receiver.periodSecs);
    }
  }
}

/*
 * Passes every package-change broadcast on to listeners held in one static set, which all receiver
 * instances share. addListener and removeListener lock the set. onReceive copies the set under the
 * lock and calls the listeners outside it, so a listener may add or remove itself during
 * notification.
 */
package com.google.android.location.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Receives package change broadcasts and tells every registered listener that an NLP package may
 * have changed.
 */
public class NlpPackageUpdateReceiver extends BroadcastReceiver {

  /** Told when an NLP package was updated. */
  public interface Listener {
    void nlpPackageUpdated();
  }

  /**
   * Being a set, it registers a listener added twice only once.
   */
  private static final Set<Listener> listeners = new HashSet<Listener>();

  public static void addListener(Listener listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public static void removeListener(Listener listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    List<Listener> toNotify;
    synchronized (listeners) {
      toNotify = new ArrayList<Listener>(listeners);
    }
    for (Listener listener : toNotify) {
      listener.nlpPackageUpdated();
    }
  }
}

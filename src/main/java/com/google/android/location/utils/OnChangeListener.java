/*
 * Callback contract that hands the changed source object back to the listener.
 */
package com.google.android.location.utils;

/**
 * Told when the source it listens to has changed.
 */
public interface OnChangeListener<T> {
  void onChange(T source);
}

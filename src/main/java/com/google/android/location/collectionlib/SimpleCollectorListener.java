package com.google.android.location.collectionlib;

/**
 * Simple listener for the collection lib.
 */
public class SimpleCollectorListener {
}

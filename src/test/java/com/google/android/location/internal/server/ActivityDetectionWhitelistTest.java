/*
 * Calls the static ActivityDetectionWhitelist.isInWhitelist on package names, asserting which ones
 * are accepted.
 */
package com.google.android.location.internal.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Whitelisted packages; Maps and the LBS demo also with dotted continuations. */
public class ActivityDetectionWhitelistTest {
  @Test
  public void exactNamesAndDottedContinuations() {
    assertTrue(ActivityDetectionWhitelist.isInWhitelist("com.google.android.apps.sidekick"));
    assertTrue(ActivityDetectionWhitelist.isInWhitelist("com.google.android.googlequicksearchbox"));
    assertTrue(ActivityDetectionWhitelist.isInWhitelist("com.google.android.apps.maps"));
    // A dotted continuation of Maps is accepted.
    assertTrue(ActivityDetectionWhitelist.isInWhitelist("com.google.android.apps.maps.dev"));
    assertTrue(ActivityDetectionWhitelist.isInWhitelist("com.google.android.apps.lbs.demo.x"));
    // Sidekick matches only as the exact name.
    assertFalse(ActivityDetectionWhitelist.isInWhitelist("com.google.android.apps.sidekick.x"));
    // A shorter prefix of the demo package does not match.
    assertFalse(ActivityDetectionWhitelist.isInWhitelist("com.google.android.apps.lbs"));
    // A leading character breaks the match, so a name must start with a listed one.
    assertFalse(ActivityDetectionWhitelist.isInWhitelist("xcom.google.android.apps.maps"));
  }
}

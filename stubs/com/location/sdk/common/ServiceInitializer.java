// Stand-in for the vendor location SDK's ServiceInitializer (com.location.sdk): the SDK is not
// part of this build, so there is nothing to set up.
package com.location.sdk.common;

import android.content.Context;

public class ServiceInitializer {
  public static void init(Context context) {
  }
}

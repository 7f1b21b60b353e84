// Stand-in for the common client library's AndroidConfig: the Config of an Android process.
package com.google.common.android;

import android.content.Context;

import com.google.common.Config;

public class AndroidConfig extends Config {
  private final Context context;

  public AndroidConfig(Context context) {
    this.context = context;
  }
}

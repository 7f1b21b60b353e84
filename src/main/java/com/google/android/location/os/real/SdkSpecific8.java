/*
 * Baseline adapter for SDK level 8: every method does nothing or reports that the feature is
 * unavailable. Later adapters extend it and inherit whatever they leave unchanged.
 */
package com.google.android.location.os.real;

import android.telephony.gsm.GsmCellLocation;

import java.io.File;

public class SdkSpecific8 extends SdkSpecific {

  @Override
  public void makeFilePrivate(File file) {
      // empty
  }

  @Override
  public int getPsc(GsmCellLocation cell) {
      return -1;
  }

  @Override
  public boolean adbBugreportCallsDump() {
      return false;
  }

  @Override
  public void allowThreadDiskWrites() {
      // empty
  }
}

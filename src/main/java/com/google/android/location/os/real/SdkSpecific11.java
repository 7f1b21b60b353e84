/*
 * Overrides only the bugreport check of SdkSpecific9, answering true, and inherits everything
 * else.
 */
package com.google.android.location.os.real;

/**
 * At SDK_INT >= 11, the Adb bugreport calls the services' dump() methods, so the event log
 * already reaches the bugreport through dump().
 */
public class SdkSpecific11 extends SdkSpecific9 {
    public SdkSpecific11() {
    }

    @Override
    public boolean adbBugreportCallsDump() {
        return true;
    }
}

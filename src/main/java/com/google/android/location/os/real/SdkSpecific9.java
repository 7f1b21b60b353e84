/*
 * Adapter for SDK level 9 and above that uses the File permission setters, the cell PSC getter and
 * StrictMode. adbBugreportCallsDump is inherited from the SDK 8 adapter and still returns false.
 */
package com.google.android.location.os.real;

import android.os.StrictMode;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.File;

/**
 * At SDK_INT >= 9, we use the File APIs to mark files readable/writable by their owner only.
 */
public class SdkSpecific9 extends SdkSpecific8 {
    @Override
    public void makeFilePrivate(File file) {
        try {
            // Readability is first cleared for everyone, then granted back to the owner only. If
            // the first call fails, the second is skipped by short-circuit evaluation and the
            // failure is logged.
            if (!file.setReadable(false, false) || !file.setReadable(true)) {
                Log.e("SdkSpecific9", "Unable to set readability of " + file);
            }
        } catch (SecurityException e) {
            Log.e("SdkSpecific9", e.getMessage(), e);
        }

        try {
            // The same two-step pattern as above, leaving write access for the owner only.
            if (!file.setWritable(false, false) || !file.setWritable(true)) {
                Log.e("SdkSpecific9", "Unable to set writability of " + file);
            }
        } catch (SecurityException e) {
            Log.e("SdkSpecific9", e.getMessage(), e);
        }
    }

    @Override
    public int getPsc(GsmCellLocation cell) {
        return cell.getPsc();
    }

    @Override
    public void allowThreadDiskWrites() {
        StrictMode.allowThreadDiskWrites();
    }
}

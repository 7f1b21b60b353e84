/*
 * Picks one platform-version adapter per process and hands it out as a shared singleton.
 * getInstance checks SDK_INT, loads the matching subclass by name and caches it. Callers then use
 * the abstract methods without checking the version themselves. Because the subclasses extend one
 * another, a newer adapter inherits any behaviour it does not override.
 */
package com.google.android.location.os.real;

import android.os.Build;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;

/**
 * Abstract away APIs that are not available or have changed between
 * SDK versions.
 */
public abstract class SdkSpecific {
    /**
     * Created on the first getInstance call and shared afterwards; reads and writes happen only
     * inside the synchronized getInstance.
     */
    private static SdkSpecific instance;

    protected SdkSpecific() {
    }

    public static synchronized SdkSpecific getInstance() {
        if (instance == null) {
            // The checks run from the newest level down, so the highest matching adapter wins; for
            // example, SDK_INT 10 fails the first test and selects SdkSpecific9. Below 8 nothing
            // is cached, so every call throws again.
            if (Build.VERSION.SDK_INT >= 11) {
                instance = constructInstance("com.google.android.location.os.real.SdkSpecific11");
            } else if (Build.VERSION.SDK_INT >= 9) {
                instance = constructInstance("com.google.android.location.os.real.SdkSpecific9");
            } else if (Build.VERSION.SDK_INT >= 8) {
                instance = constructInstance("com.google.android.location.os.real.SdkSpecific8");
            } else {
                throw new RuntimeException("Unsupported SDK");
            }
        }
        return instance;
    }

    /**
     * The class is resolved by name, so only the chosen subclass is loaded. It needs an accessible
     * no-argument constructor.
     */
    private static SdkSpecific constructInstance(String className) {
        try {
            return Class.forName(className).asSubclass(SdkSpecific.class).newInstance();
        } catch (ClassNotFoundException e) {
            // Checked reflection failures are rethrown unchecked, so getInstance declares no
            // exceptions.
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the file's access flags where the SDK supports it.
     *
     * <p>Sdk 8 - The file is left as it is.</p>
     *
     * <p>Sdk 9 - The file is made readable and writable by its owner.</p>
     */
    public abstract void makeFilePrivate(File file);

    /**
     * Get PSC (UMTS/WCDMA primary scrambling code), or -1 if unavailable.
     */
    public abstract int getPsc(GsmCellLocation cell);

    /**
     * Returns true if the Adb Bugreport will call the system service dump() methods on the system
     * services.
     */
    public abstract boolean adbBugreportCallsDump();
    /*
     * Allows disk writes on the current thread under Strict Mode, where the SDK has it.
     */
    public abstract void allowThreadDiskWrites();
}

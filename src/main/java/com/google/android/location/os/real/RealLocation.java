/*
 * Pairs a platform Location with its time since boot and an int that only appears in toString.
 */
package com.google.android.location.os.real;

import android.location.Location;

import com.google.android.location.os.LocationInterface;

/**
 * A platform {@link Location} together with the time since boot at which it was computed.
 */
public class RealLocation implements LocationInterface {
    private final Location location;
    private final long timeSinceBoot;
    private final int type;

    /**
     * @param location the platform location
     * @param timeSinceBoot the time of the location, in milliseconds since boot
     * @param type kept as given; the callers pass 0
     */
    public RealLocation(Location location, long timeSinceBoot, int type) {
        // The location must be non-null for getAccuracy to work; the constructor does not check
        // it.
        this.location = location;
        this.timeSinceBoot = timeSinceBoot;
        this.type = type;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public long getTimeSinceBoot() {
        return timeSinceBoot;
    }

    /** The accuracy in metres. */
    @Override
    public float getAccuracy() {
        // Read from the wrapped Location on each call, so later changes to it show here.
        return location.getAccuracy();
    }

    @Override
    public String toString() {
        return "RealLocation [" + location + ", timeSinceBoot=" + timeSinceBoot
                + ", type=" + type + "]";
    }
}

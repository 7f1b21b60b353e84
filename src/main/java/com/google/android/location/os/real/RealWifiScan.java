/*
 * Converts a list of platform ScanResult records into an immutable WifiScan stamped with the given
 * time. Ad-hoc (IBSS) networks and entries whose BSSID maps to -1 are dropped. Each remaining
 * access point keeps its MAC as a long, its signal level, SSID and frequency.
 */
package com.google.android.location.os.real;

import android.net.wifi.ScanResult;

import com.google.android.location.data.WifiScan;
import com.google.android.location.data.WifiUtils;

import java.util.ArrayList;
import java.util.List;

class RealWifiScan extends WifiScan {
    public static RealWifiScan create(long time, List<ScanResult> wifis) {
        // Allocate the array with max possible size.
        ArrayList<Device> devices = new ArrayList<Device>(wifis.size());
        for (ScanResult wifi : wifis) {
            // Filter out IBSS networks
            if (wifi.capabilities != null && wifi.capabilities.contains("[IBSS]")) {
                continue;
            }
            long macLong = WifiUtils.macToLong(wifi.BSSID);
            if (macLong != -1) {
                // The frequency is in MHz, so a value such as 5180 fits the short cast unchanged.
                devices.add(new Device(macLong, wifi.level, wifi.SSID, (short)wifi.frequency));
            }
        }
        // If every entry was filtered out, the scan is still built, with an empty device list.
        return new RealWifiScan(time, devices);
    }

    private RealWifiScan(long time, ArrayList<Device> devices) {
        super(time, devices);
    }
}

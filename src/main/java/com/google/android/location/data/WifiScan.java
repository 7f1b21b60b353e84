/*
 * Holds the access points seen by one scan and turns them into a GWIFI_PROFILE proto for the
 * location server, or into text for logs. The constructor copies the given list, so later changes
 * to the caller's list do not alter the scan. toString and dump both go through append, which also
 * accepts a null scan.
 */
package com.google.android.location.data;

import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The access points one Wi-Fi scan saw.
 */
public class WifiScan {

  /** One access point of a scan. */
  public static class Device {
    public final long mac;
    /** Signal strength in dBm. */
    public final int rssi;
    public final String ssid;
    /** Channel frequency in MHz. */
    public final short frequency;

    public Device(long mac, int rssi, String ssid, short frequency) {
      this.mac = mac;
      this.rssi = rssi;
      this.ssid = ssid;
      this.frequency = frequency;
    }
  }

  /** When the scan was delivered, in millis since boot. */
  public final long deliveryTime;
  private final List<Device> devices;

  public WifiScan(long deliveryTime, List<Device> devices) {
    this.deliveryTime = deliveryTime;
    this.devices = new ArrayList<Device>(devices);
  }

  public int numDevices() {
    return devices.size();
  }

  public Device getDevice(int i) {
    return devices.get(i);
  }

  /** Same as createWifiProfile(bootTime, true). */
  public ProtoBuf createWifiProfile(long bootTime) {
    return createWifiProfile(bootTime, true);
  }

  /**
   * Builds a GWIFI_PROFILE of this scan: 1 = delivery time since the epoch, 2 = one GWIFI_DEVICE
   * per access point with 8 = MAC as a number, 9 = signal strength in dBm, and 1 = MAC as
   * "aa:bb:cc:dd:ee:ff" when includeMacString is set, else "".
   *
   * @param bootTime the boot time in millis since the epoch
   */
  public ProtoBuf createWifiProfile(long bootTime, boolean includeMacString) {
    ProtoBuf profile = new ProtoBuf(LocserverMessageTypes.GWIFI_PROFILE);
    // deliveryTime counts from boot, so adding the boot time gives epoch millis: a scan delivered
    // 5000 ms after a boot at 1,000,000 ms is stamped 1,005,000.
    profile.setLong(1, deliveryTime + bootTime);
    for (Device device : devices) {
      ProtoBuf wifiDevice = new ProtoBuf(LocserverMessageTypes.GWIFI_DEVICE);
      // Field 1 is always set, to an empty string when the MAC text is left out; the numeric MAC
      // in field 8 is always sent.
      wifiDevice.setString(1, includeMacString ? WifiUtils.macToString(device.mac) : "");
      wifiDevice.setLong(8, device.mac);
      wifiDevice.setInt(9, device.rssi);
      // Field 2 is repeated, one entry per device in list order.
      profile.addProtoBuf(2, wifiDevice);
    }
    return profile;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    append(sb, this);
    return sb.toString();
  }

  /** Appends scan to sb; a null scan gives "null". */
  public static void append(StringBuilder sb, WifiScan scan) {
    if (scan == null) {
      sb.append("null");
    } else {
      sb.append("WifiScan [deliveryTime=").append(scan.deliveryTime).append(", devices=[");
      for (int i = 0; i < scan.devices.size(); i++) {
        Device device = scan.devices.get(i);
        if (i > 0) {
          sb.append(", ");
        }
        // Only MAC and signal strength are printed; SSID and frequency are left out of the text.
        sb.append(WifiUtils.macToString(device.mac)).append(' ').append(device.rssi);
      }
      sb.append("]]");
    }
  }

  /** Prints scan to out; a null scan gives "null". */
  public static void dump(PrintWriter out, WifiScan scan) {
    StringBuilder sb = new StringBuilder();
    append(sb, scan);
    out.print(sb);
  }
}

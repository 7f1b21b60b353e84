/*
 * Converts MAC addresses in both directions between the 17-character colon-separated text form and
 * a 48-bit long.
 */
package com.google.android.location.data;

/**
 * Conversions of Wi-Fi MAC addresses.
 */
public final class WifiUtils {

  private WifiUtils() {
  }

  /**
   * Parses "aa:bb:cc:dd:ee:ff" (either case) into the 48-bit number it spells. Returns -1 for
   * null, "" or anything else malformed.
   */
  public static long macToLong(String mac) {
    if (mac == null || mac.length() != 17) {
      return -1;
    }
    long value = 0;
    for (int i = 0; i < 17; i++) {
      char c = mac.charAt(i);
      // Positions 2, 5, 8, 11 and 14 must be colons, and each of the other twelve characters adds
      // four bits, so "01:23:45:67:89:ab" becomes 0x0123456789ab.
      if (i % 3 == 2) {
        if (c != ':') {
          return -1;
        }
        continue;
      }
      int digit = Character.digit(c, 16);
      if (digit < 0) {
        return -1;
      }
      // Twelve hex digits fill only the low 48 bits, so a valid result is never negative and
      // cannot collide with -1.
      value = (value << 4) | digit;
    }
    return value;
  }

  /** Formats a 48-bit MAC as "aa:bb:cc:dd:ee:ff", the inverse of macToLong. */
  public static String macToString(long mac) {
    StringBuilder sb = new StringBuilder(17);
    for (int shift = 40; shift >= 0; shift -= 8) {
      if (shift != 40) {
        sb.append(':');
      }
      int octet = (int) ((mac >> shift) & 0xff);
      sb.append(Character.forDigit(octet >> 4, 16)).append(Character.forDigit(octet & 0xf, 16));
    }
    return sb.toString();
  }
}

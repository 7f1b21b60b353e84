/*
 * Turns a location server reply proto into a result that holds a position and the wifi scan used
 * for the request, and prints results for logs and dumps. fromGLocReply walks the nested reply
 * messages, checking for a zero status at each level, and returns null whenever a check fails.
 */
package com.google.android.location.data;

import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.PrintWriter;

/**
 * A data object containing the position and its accuracy, the result of this
 * locator and the wifi scan that was used when obtaining the position.
 */
public class GlsLocatorResult extends LocatorResult {

  public final WifiScan wifiScan;

  public GlsLocatorResult(
      Position position,
      ResultStatus status,
      long reportedTime,
      WifiScan wifiScan) {
    super(position, status, reportedTime);
    this.wifiScan = wifiScan;
  }

  public static GlsLocatorResult fromGLocReply(
      ProtoBuf response,
      WifiScan wifiScan,
      long reportedTime) {
    // The outer field 1 must be zero and field 2 must be present before the nested reply is read.
    // A null response also yields null.
    if (response != null && response.getInt(1) == 0 && response.has(2)) {
      // Status is okay, and has a reply element.
      ProtoBuf glocReply = response.getProtoBuf(2);
      if (glocReply.getInt(1) == 0 && glocReply.has(2)) {
        ProtoBuf glocReplyElement = glocReply.getProtoBuf(2);
        if (glocReplyElement.has(1)) {
          ProtoBuf locationProto = glocReplyElement.getProtoBuf(1);
          int latitude = locationProto.getInt(1);
          int longitude = locationProto.getInt(2);
          int accuracy = 0;
          if (glocReplyElement.has(3)) {
            // Field 3 is scaled by 1000, so a reply value of 25 gives an accuracy of 25000.
            // Without field 3, accuracy stays 0.
            accuracy = glocReplyElement.getInt(3) * 1000;
          }

          // Results whose scaled accuracy is above this limit are dropped, and the method falls
          // through to return null.
          if (accuracy <= 0x4c4b40) {
            return new GlsLocatorResult(new Position(latitude, longitude, accuracy),
                LocatorResult.ResultStatus.OK, reportedTime, wifiScan);
          }
        }
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "GlsLocatorResult [wifiScan=" + wifiScan + ", " + super.toString() + "]";
  }

  public static void append(StringBuilder sb, GlsLocatorResult glsLocatorResult) {
    if (glsLocatorResult == null) {
      sb.append("null");
    } else {
      sb.append("GlsLocatorResult [wifiScan=");
      // Delegates to the static helpers, so a null scan or result prints as "null" instead of
      // throwing.
      WifiScan.append(sb, glsLocatorResult.wifiScan);
      sb.append(", ");
      LocatorResult.append(sb, glsLocatorResult);
      sb.append("]");
    }
  }

  public static void dump(PrintWriter out, GlsLocatorResult glsLocatorResult) {
    if (glsLocatorResult == null) {
      out.print("null");
    } else {
      out.print("GlsLocatorResult [wifiScan=");
      WifiScan.dump(out, glsLocatorResult.wifiScan);
      out.print(", ");
      LocatorResult.dump(out, glsLocatorResult);
      out.print("]");
    }
  }
}

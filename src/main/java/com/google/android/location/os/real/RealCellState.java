/*
 * Builds a cell snapshot from the current telephony state. The radio type comes first from the
 * network type, and the serving cell's identity is read from either a GSM or a CDMA location,
 * which may change that radio type. For non-CDMA radios, country and network codes are parsed from
 * the operator strings. Neighbouring cells of the same radio family are added, and the carrier
 * name is recorded last.
 */
package com.google.android.location.os.real;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.google.android.location.data.CellState;
import com.google.android.location.utils.logging.Logger;

import java.util.List;

/**
 * Subclass of CellState to support parsing raw state from the system.
 *
 * This parser needs to support different types of radio state.
 */
public class RealCellState extends CellState implements Cloneable {

  /**
   * Builds the cell state from the current telephony state.
   */
  public RealCellState(TelephonyManager telephonyManager,
      CellLocation cellLocation, int signalStrength, long elapsedRealtimeMs) {
    // The timestamp goes to the base state; the remaining fields are filled in below, and any not
    // set here keep the base class defaults.
    super(elapsedRealtimeMs);
    // Defaults.
    mRadioType = getRadioType(telephonyManager);
    mSignalStrength = signalStrength;

    // An LTE network type still reports a GsmCellLocation, so that case is folded into GPRS or
    // WCDMA here.
    if (cellLocation instanceof GsmCellLocation) {
      GsmCellLocation cell = (GsmCellLocation)cellLocation;
      mLac = cell.getLac();
      mCid = cell.getCid();
      mPsc = SdkSpecific.getInstance().getPsc(cell);
      // LTE
      if (mRadioType == 4) {
        // Well, we can figure out GSM or WCDMA from the CID.
        if (mCid >= 0x10000 && mCid <= 0xFFFFFFF) {
          Log.v("RealCellState", "transforming LTE to WCDMA");
          mRadioType = 3;
        } else {
          Log.v("RealCellState", "transforming LTE to GPRS");
          mRadioType = 1;
        }
      }
    } else if (cellLocation instanceof CdmaCellLocation) {
      CdmaCellLocation cell = (CdmaCellLocation)cellLocation;
      // For CDMA the network, base station and system ids reuse the LAC, CID and MNC fields, and
      // MCC is zeroed.
      mLac = cell.getNetworkId();
      mCid = cell.getBaseStationId();
      mMnc = cell.getSystemId();
      mMcc = 0;
      mLatitude = cell.getBaseStationLatitude();
      mLongitude = cell.getBaseStationLongitude();
      // CDMA
      mRadioType = 2;
    }

    // Not CDMA
    if (mRadioType != 2) {
      // Get the network operator.  Note that telephonyManager.getNetworkOperator
      // and telephonyManager.getSimOperator give different results in the case of
      // roaming / etc.
      String networkOperator = telephonyManager.getNetworkOperator();
      // The operator string is split after three characters, so "12345" gives MCC 123 and MNC 45.
      if (networkOperator != null && !networkOperator.equals("")) {
        try {
        String mccTmp = networkOperator.substring(0, 3);
        String mncTmp = networkOperator.substring(3);
        int mcc = Integer.parseInt(mccTmp);
        int mnc = Integer.parseInt(mncTmp);
        // Both values are assigned only after both parses succeed, so a short or non-numeric
        // string leaves MCC and MNC untouched rather than half-set.
        mMcc = mcc;
        mMnc = mnc;
        } catch (Exception e) {
          Logger.e("CellState", "Error parsing MCC/MNC from operator \"" + networkOperator + "\"", e);
        }

        // Get the sim operator.
        String simOperator = telephonyManager.getSimOperator();
        if (simOperator != null && !simOperator.equals("")) {
          try {
            String homeMccTmp = simOperator.substring(0, 3);
            String homeMncTmp = simOperator.substring(3);
            int homeMcc = Integer.parseInt(homeMccTmp);
            int homeMnc = Integer.parseInt(homeMncTmp);
            mHomeMcc = homeMcc;
            mHomeMnc = homeMnc;
          } catch (Exception e) {
            Logger.e("CellState", "Error parsing MCC/MNC from home operator \"" + simOperator + "\"", e);
          }
        }

      }
    }

    // Add the neighbor cells that match the current radio type.
    List<NeighboringCellInfo> neighborCells =
        telephonyManager.getNeighboringCellInfo();
    if (neighborCells != null) {
      for (NeighboringCellInfo n : neighborCells) {
        int networkType = n.getNetworkType();
        switch (networkType) {
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_EDGE:
            // GPRS
            if (mRadioType == 1) {
              // GPRS neighbours are keyed by CID and LAC with PSC -1. WCDMA neighbours are keyed
              // only by PSC, with CID and LAC -1.
              mNeighbors.add(new NeighborCell(n.getCid(), n.getLac(), -1, n.getRssi()));
            }
            break;
          case TelephonyManager.NETWORK_TYPE_UMTS:
          case TelephonyManager.NETWORK_TYPE_HSDPA:
          case TelephonyManager.NETWORK_TYPE_HSUPA:
          case TelephonyManager.NETWORK_TYPE_HSPA:
          case TelephonyManager.NETWORK_TYPE_HSPAP:
            // WCDMA
            if (mRadioType == 3) {
              mNeighbors.add(new NeighborCell(-1, -1, n.getPsc(), n.getRssi()));
            }
            break;
        }
      }
    }

    CharSequence carrier = telephonyManager.getNetworkOperatorName();
    if (carrier != null && !carrier.equals("")) {
        mCarrier = carrier.toString();
    }

    // The check skips building the toString() text when debug logging is off.
    if (Logger.isLoggable("CellState", Log.DEBUG)) {
      Logger.d("CellState", "CellState(): " + toString());
    }
  }

  /**
   * Maps the telephony network type to a radio type: 1 GPRS, 2 CDMA,
   * 3 WCDMA, 4 LTE, -1 otherwise.
   */
  public static final int getRadioType(TelephonyManager telephonyManager) {
    int networkType = telephonyManager.getNetworkType();
    int radioType = -1;
    Log.v( "RealCellState", "telephonyManager network type is " + networkType );

    // The result can be 4 (LTE), but the constructor rewrites that to 3 or 1 when the location is
    // GSM. A type of -1 is not CDMA, so operator parsing still runs for it.
    switch (networkType) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
        radioType = 1;
        break;
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
        radioType = 3;
        break;
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
        radioType = 2;
        break;
      case TelephonyManager.NETWORK_TYPE_LTE:
        radioType = 4;
        break;
      default:
        // Unknown and unsupported network types stay invalid.
        break;
     }
    return radioType;
  }
}

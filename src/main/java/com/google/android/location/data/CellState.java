package com.google.android.location.data;

import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of cell tower and neighboring cell states.
 */
public class CellState implements Cloneable {
  // Defined in milliseconds.
  protected final long mTime;

  /**
   * -1 marks an unset identity field and Integer.MAX_VALUE an unset coordinate; gcell, isValid and
   * createCellularPlatformProfile test for these values.
   */
  protected int mCid = -1;
  protected int mLac = -1;
  protected int mPsc = -1;   // UMTS Primary scrambling code.
  protected int mMcc = -1;
  protected int mMnc = -1;
  protected int mHomeMcc = -1;
  protected int mHomeMnc = -1;
  protected int mLatitude = Integer.MAX_VALUE;
  protected int mLongitude = Integer.MAX_VALUE;

  protected int mRadioType;

  protected int mSignalStrength;
  protected String mCarrier = null;
  protected List<NeighborCell> mNeighbors = new ArrayList<NeighborCell>();

  public CellState(long time) {
    mTime = time;
  }

  /*
   * Creates a shallow copy of itself, except the list of neighbors (separately
   * copied) and throws CloneNotSupportedException.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    // The neighbor list is copied so the clone can be changed on its own; NeighborCell objects are
    // shared, which holds because their fields are final.
    CellState cs = (CellState) super.clone();
    cs.mNeighbors = new ArrayList<NeighborCell>(mNeighbors);
    return cs;
  }

  /**
   * Returns a clone of itself, without throwing exceptions.
   */
  public CellState copy() {
    CellState state = null;
    // CellState implements Cloneable, so Object.clone does not throw for this class and copy
    // returns a copy.
    try {
      state = (CellState) clone();
    } catch (CloneNotSupportedException e) {
      // do nothing
    }
    return state;
  }

  public int getCid() {
    return mCid;
  }

  public int getLac() {
    return mLac;
  }

  public int getMcc() {
    return mMcc;
  }

  public int getMnc() {
    return mMnc;
  }

  public long getTime() {
    return mTime;
  }

  /**
   * Returns whether cid, lac, mcc and mnc are all zero.
   */
  public boolean hasBadValues() {
    // A freshly built state (all -1) is not bad; only all four equal to zero are.
    return mCid == 0 && mLac == 0 && mMcc == 0 && mMnc == 0;
  }

  /**
   * Returns whether both cell tower states refer to the same cell
   * tower.
   */
  public boolean sameCellTower(CellState cs) {
    return cs != null && mCid == cs.mCid && mLac == cs.mLac && mPsc == cs.mPsc
        && mMcc == cs.mMcc && mMnc == cs.mMnc && mRadioType == cs.mRadioType;
  }

  /**
   * Returns list of neighboring cells.
   */
  public List<NeighborCell> getNeighbors() {
    // Returns the live list; changes through it alter this state.
    return mNeighbors;
  }

  /**
   * Returns whether both states refer to the same cell (ignoring other values like MNC,
   * MCC, ...).
   */
  public boolean sameCidLac(CellState other) {
    // Unlike sameCellTower, other must not be null.
    return mCid == other.mCid && mLac == other.mLac;
  }

  /**
   * Returns whether cid, lac, mcc and mnc are all set.
   */
  public boolean isValid() {
    // cid and lac accept anything but -1, mcc and mnc any non-negative value, so 0 counts as set
    // here.
    return mCid != -1 && mLac != -1 && mMcc >= 0 && mMnc >= 0;
  }

  public void setSignalStrength(int signalStrength) {
    this.mSignalStrength = signalStrength;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    append(sb, this);
    return sb.toString();
  }

  /**
   * append and dump print the same format; change them together.
   */
  public static void append(StringBuilder sb, CellState cellState) {
    if (cellState == null) {
      sb.append("null");
    } else {
      sb.append("[cid: ");
      sb.append(cellState.mCid);
      sb.append(" lac: ");
      sb.append(cellState.mLac);
      sb.append(" mcc: ");
      sb.append(cellState.mMcc);
      sb.append(" mnc: ");
      sb.append(cellState.mMnc);
      sb.append(" radioType: ");
      sb.append(cellState.mRadioType);
      sb.append(" signalStrength: ");
      sb.append(cellState.mSignalStrength);
      sb.append(" neighbors[");
      boolean first = true;
      for (NeighborCell n : cellState.mNeighbors) {
        if (first) {
          first = false;
        } else {
          sb.append(",");
        }
        sb.append(n);
      }
      sb.append("]]");
    }
  }

  public static void dump(PrintWriter out, CellState cellState) {
    if (cellState == null) {
      out.print("null");
    } else {
      out.print("[cid: ");
      out.print(cellState.mCid);
      out.print(" lac: ");
      out.print(cellState.mLac);
      out.print(" mcc: ");
      out.print(cellState.mMcc);
      out.print(" mnc: ");
      out.print(cellState.mMnc);
      out.print(" radioType: ");
      out.print(cellState.mRadioType);
      out.print(" signalStrength: ");
      out.print(cellState.mSignalStrength);
      out.print(" neighbors[");
      boolean first = true;
      for (NeighborCell n : cellState.mNeighbors) {
        if (first) {
          first = false;
        } else {
          out.print(",");
        }
        out.print(n);
      }
      out.print("]]");
    }
  }

  /**
   * Creates a gcell object containing the primary tower information.
   */
  public ProtoBuf gcell(long age) {
    ProtoBuf cell = new ProtoBuf(LocserverMessageTypes.GCELL);

    // lac and cid are always written, even when still -1.
    cell.setInt(1, mLac);
    cell.setInt(2, mCid);
    if (mMnc != -1) {
      cell.setInt(3, mMnc);
    }

    if (mMcc != -1) {
      cell.setInt(4, mMcc);
    }

    // A signal strength of exactly -9999 is left out.
    if (mSignalStrength != -9999) {
      cell.setInt(5, mSignalStrength);
    }

    if (mPsc != -1) {
      cell.setInt(8, mPsc);
    }

    // Cell's age, relative to the current time. May be zero.
    if (age != 0) {
      cell.setInt(6, (int) age);
    }

    // LatLng of this cid-lac if we got one from lookup.
    if (mLatitude != Integer.MAX_VALUE && mLongitude != Integer.MAX_VALUE) {
      ProtoBuf latLng = new ProtoBuf(LocserverMessageTypes.GLAT_LNG);
      // Scaled by 2500000/3600 and truncated toward zero: 3600 becomes 2500000, 1 becomes 694.
      latLng.setInt(1, (int) (mLatitude * (2500000.0 / 3600.0)));
      latLng.setInt(2, (int) (mLongitude * (2500000.0 / 3600.0)));
      cell.addProtoBuf(9, latLng);
    }

    cell.setInt(10, getGCellRadioType());
    return cell;
  }

  /**
   * Maps 1 to 3, 2 to 4, 3 to 5, anything else to -1. NeighborCell.gcell omits -1; gcell writes it
   * as is.
   */
  public int getGCellRadioType() {
    int radioType = -1;

    if (mRadioType == 1) {
      radioType = 3;
    } else if (mRadioType == 2) {
      radioType = 4;
    } else if (mRadioType == 3) {
      radioType = 5;
    }

    return radioType;
  }

  /**
   * Creates a platform profile object of this cell.
   */
  public ProtoBuf createCellularPlatformProfile() {
    ProtoBuf cellularPlatformProfile =
        new ProtoBuf(LocserverMessageTypes.GCELLULAR_PLATFORM_PROFILE);

    cellularPlatformProfile.setInt(1, getCellPlatformProfileRadioType());

    // Home mcc and mnc are written only as a pair; here mcc goes to tag 5 and mnc to 4, unlike
    // gcell.
    if (mHomeMcc != -1 && mHomeMnc != -1) {
      cellularPlatformProfile.setInt(5, mHomeMcc);
      cellularPlatformProfile.setInt(4, mHomeMnc);
    }

    if (mCarrier != null) {
      cellularPlatformProfile.setString(2, mCarrier);
    }

    return cellularPlatformProfile;
  }

  /**
   * Returns appropriate radio type value for a cellular platform profile.
   */
  public int getCellPlatformProfileRadioType() {
    // Currently the same mapping as getGCellRadioType.
    int radioType = -1;

    if (mRadioType == 1) {
      radioType = 3;
    } else if (mRadioType == 2) {
      radioType = 4;
    } else if (mRadioType == 3) {
      radioType = 5;
    }

    return radioType;
  }

  /**
   * Represents the state of a neighboring cell.
   */
  public static class NeighborCell {
    // Marks a neighbor without a primary scrambling code.
    private static final int UNKNOWN_PSC = -1;

    private final int mCid;
    private final int mLac;
    private final int mPsc;
    private final int mRssi;

    public NeighborCell(int cid, int lac, int psc, int rssi) {
      this.mCid = cid;
      this.mLac = lac;
      this.mPsc = psc;
      this.mRssi = rssi;
    }

    @Override
    public String toString() {
      // Prints psc@rssi when the psc is known, else cid:lac@rssi, e.g. 12@-80 or 310:42@-80.
      return mPsc != UNKNOWN_PSC ? String.valueOf(mPsc) + "@" + mRssi
          : mCid + ":" + mLac + "@" + mRssi;
    }

    /**
     * Mcc, mnc and radio type come from primaryCell, which must not be null; cid, lac and rssi are
     * written even if unset.
     */
    public ProtoBuf gcell(CellState primaryCell) {
      ProtoBuf nCell = new ProtoBuf(LocserverMessageTypes.GCELL);
      nCell.setInt(2, mCid);
      nCell.setInt(1, mLac);
      nCell.setInt(5, mRssi);

      if (mPsc != UNKNOWN_PSC) {
        nCell.setInt(8, mPsc);
      }

      int primaryMcc = primaryCell.getMcc();
      if (primaryMcc != -1) {
        nCell.setInt(4, primaryMcc);
      }
      int primaryMnc = primaryCell.getMnc();
      if (primaryMnc != -1) {
        nCell.setInt(3, primaryMnc);
      }
      int primaryRadioType = primaryCell.getGCellRadioType();
      if (primaryRadioType != -1) {
        nCell.setInt(10, primaryRadioType);
      }

      return nCell;
    }
  }
}

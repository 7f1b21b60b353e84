package com.google.android.location.data;

import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.util.LinkedList;
import java.util.List;

/**
 * Representation of a cell tower status. Contains one primary tower, and a history of
 * previous towers.
 */
public class CellStatus implements Cloneable {

  private CellState primary = null;
  // Previously connected cell towers.
  private List<CellState> history = new LinkedList<CellState>();

  public CellStatus() {
  }

  /*
   * Creates a shallow copy of itself, except the primary tower and the history
   * (separately copied) and throws CloneNotSupportedException.
   */
  @Override
  protected Object clone() throws CloneNotSupportedException {
    // The primary is deep-copied, but history entries stay shared CellState objects; only the list
    // itself is new.
    CellStatus cs = (CellStatus) super.clone();
    if (primary != null) {
      cs.primary = primary.copy();
    }
    cs.history = new LinkedList<CellState>(history);
    return cs;
  }

  /**
   * Returns a clone of itself, without throwing exceptions.
   */
  public CellStatus copy() {
    CellStatus status = null;
    try {
      status = (CellStatus) clone();
    } catch (CloneNotSupportedException e) {
      // do nothing
    }
    return status;
  }

  /**
   * Returns the currently connected cell tower.
   */
  public CellState getPrimary() {
    return primary;
  }

  public List<CellState> getHistory() {
    return history;
  }

  /**
   * Sets the current connected cell tower. Also updates the history of previous towers.
   */
  public void setPrimary(CellState cellState) {
    // A null state is ignored. The old primary enters history only if valid and on a different
    // cid/lac, so a repeat of the same cell just replaces it. At 4 entries the oldest goes:
    // [A,B,C,D] plus E gives [B,C,D,E].
    if (cellState != null) {

      // Update the history buffer for lookups, if the old tower is valid and different.
      if (primary != null && primary.isValid() && !primary.sameCidLac(cellState)) {
        // Bound the size of this to 4 elements.
        if (history.size() >= 4) {
          history.remove(0);
        }
        history.add(primary);
      }

      // Switch to new primary tower.
      primary = cellState;
    }
  }

  public void setSignalStrength(int signalStrength) {
    if (primary != null) {
      primary.setSignalStrength(signalStrength);
    }
  }

  /*
   * Adds the primary cell state, together with the cell history, to a request.
   */
  public void addToRequestElement(ProtoBuf requestElement, long bootTime) {
    addToRequestElement(requestElement, bootTime, true);
  }

  /*
   * Adds the primary cell state, and the cell history if asked, to a request.
   */
  public void addToRequestElement(ProtoBuf requestElement, long bootTime,
      boolean includeHistory) {
    ProtoBuf cellularProfile = createCellularProfile(primary, bootTime);

    // Nothing is added when the primary is missing or invalid, which also keeps primary non-null
    // below.
    if (cellularProfile != null) {
      cellularProfile.setInt(5, 2);
      if (includeHistory) {
        for (CellState c : history) {
          // Age is primary time minus entry time: primary at 50000 and an entry at 20000 give
          // 30000.
          ProtoBuf pastCell = c.gcell(primary.getTime() - c.getTime());
          cellularProfile.addProtoBuf(4, pastCell);
        }
      }
      requestElement.setProtoBuf(1, cellularProfile);
    }
  }

  /**
   * Creates a platform profile for the primary cell tower, or null if there is none.
   */
  public static ProtoBuf createCellularPlatformProfile(CellStatus cellStatus) {
    ProtoBuf cellularPlatformProfile = null;
    if (cellStatus != null && cellStatus.getPrimary() != null) {
      cellularPlatformProfile = cellStatus.getPrimary().createCellularPlatformProfile();
    }
    return cellularPlatformProfile;
  }

  /**
   * Creates a profile for a cell tower.
   */
  public static ProtoBuf createCellularProfile(CellState cellState, long bootTime) {
    ProtoBuf cellularProfile = null;
    if (cellState != null && cellState.isValid()) {
      cellularProfile = new ProtoBuf(LocserverMessageTypes.GCELLULAR_PROFILE);
      // Time is offset by bootTime: 5000 with bootTime 1000000 gives 1005000. The primary gets age
      // 0, which gcell omits.
      cellularProfile.setLong(2, cellState.getTime() + bootTime);
      cellularProfile.setProtoBuf(1, cellState.gcell(0));
      List<CellState.NeighborCell> neighbors = cellState.getNeighbors();
      if (neighbors != null) {
        for (CellState.NeighborCell cell : neighbors) {
          cellularProfile.addProtoBuf(3, cell.gcell(cellState));
        }
      }
    }
    return cellularProfile;
  }


}

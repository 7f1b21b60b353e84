package com.google.android.location.data;

/**
 * Helper class for tracking the status of the cell tower and screen state, used to monitor
 * RIL and screen issues.
 * @hide
 */
public class CellScreenTracker {
  public static final int STATUS_RIL_OK = 1;
  private static final int SCREEN_STATUS_DELAY = 3;

  private CellState currentTower;
  private long towerChangeTimestamp;

  private long currentScreenStateTimestamp;

  private Boolean currentScreenState;
  private boolean liveRilFromTowerHandoff;

  public CellScreenTracker() {}

  public synchronized void setScreenState(boolean screenOn, long uptimeInMs) {
    currentScreenStateTimestamp = uptimeInMs;
    currentScreenState = screenOn;
  }

  @SuppressWarnings("unused")
  public synchronized void setCurrentCellTowerSignalStrength(int signalStrength,
      long uptimeInMs) {
    // No-op right now.
  }

  public synchronized void setCurrentCellTower(CellState newTower, long uptimeInMs) {
    // Null and all-zero towers are dropped without updating the current tower or its timestamp.
    if (newTower == null || newTower.hasBadValues()) {
      return;
    }

    // A tower handoff reported while the screen has been off for a while shows that
    // live RIL is working.
    if (currentScreenState != null && !currentScreenState
        && SCREEN_STATUS_DELAY < differenceInSecs(uptimeInMs,
            currentScreenStateTimestamp)
        && newTower != null
        && currentTower != null && !newTower.sameCellTower(currentTower)) {
      // Needs a known screen-off state older than 3 whole seconds (3999 ms truncates to 3 and does
      // not count, 4000 does) and a real change from an earlier tower. Once set it is never
      // cleared.
      liveRilFromTowerHandoff = true;
    }
    towerChangeTimestamp = uptimeInMs;
    currentTower = newTower;
  }

  /**
   * Returns {@link #STATUS_RIL_OK} if a tower handoff was seen while the screen was off,
   * 0 otherwise.
   */
  synchronized int getStatus() {
    int status;

    if (liveRilFromTowerHandoff) {
      status = STATUS_RIL_OK;
    } else {
      status = 0;
    }
    return status;
  }

  /**
   * Returns true if we expect liveRil to be ok.
   */
  public synchronized boolean isOk() {
    // && binds tighter than ||: ok after a seen handoff, or whenever the screen is currently on.
    return getStatus() == STATUS_RIL_OK
        || currentScreenState != null && currentScreenState;
  }

  private int differenceInSecs(long t1, long t2) {
    return (int) (Math.abs(t1 - t2) / 1000);
  }
}

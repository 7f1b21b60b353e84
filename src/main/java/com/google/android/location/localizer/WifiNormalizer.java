/*
 * Adjusts raw WiFi signal strengths by a fixed amount that depends on the device's manufacturer
 * and model. The constructors read build info once and pick the offset by matching the
 * manufacturer and model strings against a chain of known devices. Each normalize call adds that
 * offset to a single reading or to every value of a map.
 */
package com.google.android.location.localizer;

import com.google.android.location.os.Os;
import com.google.android.location.utils.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Normalizes WiFi signal strengths given the device's build info.
 */
public class WifiNormalizer {
  private static final String TAG = "WifiNormalizer";

  /**
   * Set once in the constructor and added to every reading, for example -7 for any device the
   * chain does not match.
   */
  private final int offset;

  public WifiNormalizer(Os os) {
    this(os.getBuildInfo());
  }

  WifiNormalizer(Os.BuildInfo buildInfo) {
    offset = getOffsetForPhone(buildInfo);
  }

  /**
   * Branches are tested top to bottom and the first match wins, so a model matching two branches
   * gets the earlier offset. Some manufacturer checks use exact, case-sensitive equals, while the
   * helper checks ignore case.
   */
  private int getOffsetForPhone(Os.BuildInfo buildInfo) {
    int retval;
    if (buildInfo.manufacturer.equals("LGE") && buildInfo.model.contains("P9")) {
      Logger.i(TAG, "Recognized G2x");
      retval = -10;
    } else if (buildInfo.manufacturer.equals("HTC") && buildInfo.model.equals("Nexus One")) {
      Logger.i(TAG, "Recognized Nexus One");
      retval = -10;
    } else if (isMotorola(buildInfo) && buildInfo.model.contains("Droid")) {
      Logger.i(TAG, "Recognized Droid");
      retval = -10;
    } else if (isSamsung(buildInfo) && buildInfo.model.contains("Nexus S")) {
      Logger.i(TAG, "Recognized Nexus S");
      retval = -1;
    } else if (isSamsung(buildInfo) && buildInfo.model.equals("Galaxy Nexus")) {
      Logger.i(TAG, "Recognized Nexus Prime");
      retval = -5;
    } else if (isSamsung(buildInfo) && buildInfo.model.contains("SC-02")) {
      Logger.i(TAG, "Recognized Galaxy S");
      retval = -3;
    } else if (isSony(buildInfo)
        && (buildInfo.model.equals("IS11S") || buildInfo.model.equals("SO-02C"))) {
      Logger.i(TAG, "Recognized Xperia Acro");
      retval = -1;
    } else if (isMotorola(buildInfo) && buildInfo.model.contains("Xoom")) {
      Logger.i(TAG, "Recognized Motorola Xoom");
      retval = -8;
    } else if (isSamsung(buildInfo) && buildInfo.model.contains("GT-P7510")) {
      Logger.i(TAG, "Recognized Galaxy Tab 10.1");
      retval = -15;
    } else if (
        isMotorola(buildInfo) && (buildInfo.model.contains("XT926")
            || buildInfo.model.contains("DROID RAZR HD")
            || buildInfo.model.contains("XT923")
            || buildInfo.model.contains("XT922")
            || buildInfo.model.contains("XT925")
            || buildInfo.model.contains("XT980")
            || buildInfo.model.contains("ME981"))) {
      Logger.i(TAG, "Recognized Motorola vanquish");
      retval = -16;
    } else if (buildInfo.manufacturer.equals("mock") && buildInfo.model.equals("mock")) {
      Logger.i(TAG, "Recognized mock device");
      retval = 0;
    } else {
      // Reached when no branch matches, so every unrecognized device shares this default.
      Logger.w(TAG, "No specific device detected. Offset set to -7.");
      retval = -7;
    }
    return retval;
  }

  /**
   * This needs the whole lowercased name to match, unlike the two helpers below, which accept it
   * anywhere in the name.
   */
  private static boolean isSamsung(Os.BuildInfo buildInfo) {
    return buildInfo.manufacturer.toLowerCase().equals("samsung");
  }

  private static boolean isSony(Os.BuildInfo buildInfo) {
    return buildInfo.manufacturer.toLowerCase().contains("sony");
  }

  private static boolean isMotorola(Os.BuildInfo buildInfo) {
    return buildInfo.manufacturer.toLowerCase().contains("motorola");
  }

  /**
   * Plain int addition, for example an offset of -7 turns -60 into -67.
   */
  public int normalize(int strength) {
    return offset + strength;
  }

  /**
   * Builds a new map with the same keys and leaves the input untouched. An empty input gives an
   * empty map.
   */
  public Map<Long, Integer> normalize(Map<Long, Integer> input) {
    Map<Long, Integer> retval = new HashMap<Long, Integer>();
    for (Map.Entry<Long, Integer> entry : input.entrySet()) {
      retval.put(entry.getKey(), normalize(entry.getValue()));
    }
    return retval;
  }
}

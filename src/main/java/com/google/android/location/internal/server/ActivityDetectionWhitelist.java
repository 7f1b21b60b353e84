package com.google.android.location.internal.server;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Whitelist of Package Names for which Activity Detection is allowed.
 */
public class ActivityDetectionWhitelist {
  // Whitelist of package names that have access to activity detection.
  private static final List<Pattern> PACKAGE_NAME_WHITE_LIST;

  static {
    PACKAGE_NAME_WHITE_LIST = new ArrayList<Pattern>();
    PACKAGE_NAME_WHITE_LIST.add(Pattern.compile("com\\.google\\.android\\.apps\\.sidekick"));
    PACKAGE_NAME_WHITE_LIST.add(Pattern.compile("com\\.google\\.android\\.googlequicksearchbox"));
    // The optional group accepts the exact name or any name continuing with a dot, such as
    // "com.google.android.apps.maps.x", but not "com.google.android.apps.mapsx". The first two
    // patterns match their exact names only.
    PACKAGE_NAME_WHITE_LIST.add(Pattern.compile("com\\.google\\.android\\.apps\\.maps(\\..*)?"));
    PACKAGE_NAME_WHITE_LIST.add(Pattern.compile("com\\.google\\.android\\.apps\\.lbs\\.demo(\\..*)?"));
  }

  public static boolean isInWhitelist(String packageName) {
    for (Pattern pattern : PACKAGE_NAME_WHITE_LIST) {
      // matches() requires the whole name to match, not a prefix. A null name throws.
      if (pattern.matcher(packageName).matches()) {
        return true;
      }
    }
    return false;
  }
}

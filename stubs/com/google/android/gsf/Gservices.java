// Stand-in for the Google Services Framework (GSF) client class Gservices: reads the server-set
// settings from the "gservices" table of GoogleSettingsProvider.
package com.google.android.gsf;

import android.content.ContentResolver;
import android.net.Uri;

public class Gservices {
  public static final Uri CONTENT_URI = Uri.parse("content://"
      + GoogleSettingsProvider.AUTHORITY + "/" + GoogleSettingsProvider.TABLE_GSERVICES);

  /** The setting's value, or defValue when it is not set. */
  public static String getString(ContentResolver resolver, String key, String defValue) {
    String value = GoogleSettingsProvider.getString(resolver, CONTENT_URI, key);
    return value != null ? value : defValue;
  }

  /** The setting read as a long, or defValue when it is not set or not a number. */
  public static long getLong(ContentResolver resolver, String key, long defValue) {
    String value = getString(resolver, key, null);
    if (value == null) {
      return defValue;
    }
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      return defValue;
    }
  }
}

// Stand-in for the Google Services Framework (GSF) client class GoogleSettingsContract: the
// "partner" settings, kept in the "partner" table of GoogleSettingsProvider.
package com.google.android.gsf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public class GoogleSettingsContract {

  public static class Partner {
    public static final Uri CONTENT_URI = Uri.parse("content://"
        + GoogleSettingsProvider.AUTHORITY + "/" + GoogleSettingsProvider.TABLE_PARTNER);

    /** The setting read as an int, or defValue when it is not set or not a number. */
    public static int getInt(ContentResolver resolver, String name, int defValue) {
      String value = GoogleSettingsProvider.getString(resolver, CONTENT_URI, name);
      if (value == null) {
        return defValue;
      }
      try {
        return Integer.parseInt(value);
      } catch (NumberFormatException e) {
        return defValue;
      }
    }

    /** Stores the setting, replacing any earlier value of the same name. */
    public static void putString(ContentResolver resolver, String name, String value) {
      ContentValues values = new ContentValues();
      values.put(GoogleSettingsProvider.NAME, name);
      values.put(GoogleSettingsProvider.VALUE, value);
      resolver.insert(CONTENT_URI, values);
    }
  }
}

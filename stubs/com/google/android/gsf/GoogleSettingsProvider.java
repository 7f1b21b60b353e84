// Stand-in for the Google Services Framework (GSF) app's settings store: a ContentProvider of
// name/value rows, which the host registers as the GSF app would be installed on a device.
package com.google.android.gsf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * One provider, one authority ({@link #AUTHORITY}), two tables: "gservices" for
 * {@link Gservices} and "partner" for {@link GoogleSettingsContract.Partner}. Each table holds
 * rows with the columns "name" (unique) and "value"; an insert or update replaces the row of the
 * same name. Cursors are told of changes to their table, so a ContentQueryMap kept updated
 * follows them.
 * <p>
 * The host registers it, e.g. with Robolectric:
 * {@code Robolectric.buildContentProvider(GoogleSettingsProvider.class).create(GoogleSettingsProvider.AUTHORITY)}.
 */
public class GoogleSettingsProvider extends ContentProvider {
  public static final String AUTHORITY = "com.google.settings";
  public static final String TABLE_GSERVICES = "gservices";
  public static final String TABLE_PARTNER = "partner";

  public static final String NAME = "name";
  public static final String VALUE = "value";

  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate() {
    helper = new SQLiteOpenHelper(getContext(), "googlesettings.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        for (String table : new String[] { TABLE_GSERVICES, TABLE_PARTNER }) {
          db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
              + NAME + " TEXT UNIQUE, " + VALUE + " TEXT)");
        }
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    return true;
  }

  /** The table named by the first path segment of the Uri; only the two known tables. */
  private static String table(Uri uri) {
    String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
    if (!TABLE_GSERVICES.equals(table) && !TABLE_PARTNER.equals(table)) {
      throw new IllegalArgumentException("Unknown Uri " + uri);
    }
    return table;
  }

  private static Uri tableUri(Uri uri) {
    return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
        .appendPath(table(uri)).build();
  }

  private void notifyChange(Uri uri) {
    getContext().getContentResolver().notifyChange(uri, null);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection,
        selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    helper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
        SQLiteDatabase.CONFLICT_REPLACE);
    Uri row = Uri.withAppendedPath(tableUri(uri), values.getAsString(NAME));
    notifyChange(row);
    return row;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int count = helper.getWritableDatabase().update(table(uri), values, selection,
        selectionArgs);
    if (count > 0) {
      notifyChange(tableUri(uri));
    }
    return count;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    if (count > 0) {
      notifyChange(tableUri(uri));
    }
    return count;
  }

  @Override
  public String getType(Uri uri) {
    return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.google.settings." + table(uri);
  }

  /** The value of the row called name in the table at uri, or null if there is none. */
  static String getString(ContentResolver resolver, Uri uri, String name) {
    Cursor cursor = resolver.query(uri, new String[] { VALUE }, "(" + NAME + "=?)",
        new String[] { name }, null);
    if (cursor == null) {
      return null;
    }
    try {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    } finally {
      cursor.close();
    }
  }
}

package com.google.android.location.os.real;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;

import com.google.android.gsf.GoogleSettingsProvider;
import com.google.android.gsf.Gservices;
import com.google.android.location.TestHost;
import com.google.masf.MobileServiceMux;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** GlsClient.init takes the server URI from Gservices only as "<default> rewrite <uri>". */
@RunWith(RobolectricTestRunner.class)
public class GlsClientServerUriTest {
  private static final String DEFAULT = "https://www.google.com/loc/m/api";

  @Test
  public void onlyTheExactRewriteRuleChangesTheServer() throws Exception {
    Application app = TestHost.settings();
    Field singleton = MobileServiceMux.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    Object kept = singleton.get(null);
    try {
      assertEquals("http://h/api", serverUri(app, DEFAULT + " rewrite http://h/api"));
      assertEquals(DEFAULT, serverUri(app, DEFAULT + " rewrite http://h/api more"));
      assertEquals(DEFAULT, serverUri(app, DEFAULT + " rewrite"));
      assertEquals(DEFAULT, serverUri(app, DEFAULT + " redirect http://h/api"));
      assertEquals(DEFAULT, serverUri(app, "https://example.com/api rewrite http://h/api"));
      assertEquals(DEFAULT, serverUri(app, null));
    } finally {
      singleton.set(null, kept);
    }
  }

  /** The URI the MASF mux is set up with by GlsClient.init under the given setting. */
  private static String serverUri(Application app, String setting) throws Exception {
    app.getContentResolver().delete(Gservices.CONTENT_URI, "name=?",
        new String[] {"url:google_location_server"});
    if (setting != null) {
      ContentValues values = new ContentValues();
      values.put(GoogleSettingsProvider.NAME, "url:google_location_server");
      values.put(GoogleSettingsProvider.VALUE, setting);
      app.getContentResolver().insert(Gservices.CONTENT_URI, values);
    }
    Field singleton = MobileServiceMux.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
    GlsClient.init(app);
    Object configuration = field(singleton.get(null), "configuration");
    return (String) field(configuration, "serverUri");
  }

  private static Object field(Object object, String name) throws Exception {
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }
}

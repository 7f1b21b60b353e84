/*
 * Drives the bound geocoder through Start's reverse and forward helpers, and once directly through
 * forwardGeocode with a bounding box, against the test location server. Reverse results are
 * checked for count and order, and forward results for coordinates and for filtering by the box.
 * Unknown places must give an empty list rather than an error. The second test reads one returned
 * Address field by field, which pins down how server data maps onto it.
 */
package com.google.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Address;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.location.provider.IGeocodeProvider;
import android.os.Process;

import host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The geocoder as the platform binds it, and the address mapping it rests on. */
@RunWith(RobolectricTestRunner.class)
public class GeocodeServiceTest {

  @After
  public void tearDown() throws InterruptedException {
    TestHost.dropProvider();
  }

  @Test
  public void geocodesThroughTheServer() throws Exception {
    Application app = TestHost.settings();
    TestHost.internalService(app);
    IGeocodeProvider geocoder = Start.bindGeocoder(app);

    // Reverse: the places near the point, nearest first, at most as many as asked.
    List<Address> near = Start.reverseGeocode(app, geocoder, 37.4220, -122.0841, 3);
    // Asking for 3 gives exactly 3, ordered by distance from the point.
    assertEquals(3, near.size());
    assertEquals("1600 Amphitheatre Parkway", near.get(0).getAddressLine(0));
    assertEquals("1 Amphitheatre Parkway", near.get(1).getAddressLine(0));
    assertEquals("1401 North Shoreline Boulevard", near.get(2).getAddressLine(0));

    // Forward: by name, and within a box around it or not.
    List<Address> named = Start.forwardGeocode(app, geocoder, "Computer History Museum", 5);
    assertEquals(1, named.size());
    assertEquals(37.4143, named.get(0).getLatitude(), 1e-7);
    assertEquals(-122.0774, named.get(0).getLongitude(), 1e-7);
    // The box spans latitudes 37.42 to 37.425 and longitudes -122.09 to -122.08. The forward match
    // found above sits at latitude 37.4143, south of that box, so the second query returns none;
    // the box filters the results rather than being ignored.
    assertEquals(1, forwardInBox(geocoder, "Amphitheatre", 37.42, -122.09, 37.425, -122.08).size());
    assertEquals(0, forwardInBox(geocoder, "Museum", 37.42, -122.09, 37.425, -122.08).size());

    // Nothing known: an empty answer, not an error.
    assertEquals(0, Start.reverseGeocode(app, geocoder, 48.8584, 2.2945, 5).size());
    // The reverse query at the second point and this unknown name must both reach onResults with
    // nothing in them.
    assertEquals(0, Start.forwardGeocode(app, geocoder, "Eiffel Tower", 5).size());
  }

  private static List<Address> forwardInBox(IGeocodeProvider geocoder, String name,
      double lowLat, double lowLng, double highLat, double highLng) throws Exception {
    // The list is returned as soon as forwardGeocode returns, so only results delivered during the
    // call are counted.
    final List<Address> found = new ArrayList<Address>();
    // The builder takes the name, the lower-left and upper-right corners, at most 5 results, the
    // default locale, this process's uid and "test" as the calling package.
    geocoder.forwardGeocode(new ForwardGeocodeRequest.Builder(name, lowLat, lowLng, highLat,
        highLng, 5, Locale.getDefault(), Process.myUid(), "test").build(),
        new IGeocodeCallback.Stub() {
          @Override
          public void onError(String error) {
            // Any error fails the test, so even an empty answer has to arrive through onResults.
            throw new AssertionError(error);
          }

          @Override
          public void onResults(List<Address> addresses) {
            found.addAll(addresses);
          }
        });
    return found;
  }

  /** GlsClient's mapping: the feature, its point, its lines in order and each kind of part. */
  @Test
  public void addressesCarryEveryPart() throws Exception {
    Application app = TestHost.settings();
    TestHost.internalService(app);
    Address a = Start.reverseGeocode(app, Start.bindGeocoder(app), 37.4220, -122.0841, 1).get(0);
    assertEquals(Locale.getDefault(), a.getLocale());
    assertEquals("Googleplex", a.getFeatureName());
    assertEquals(37.4220, a.getLatitude(), 1e-7);
    assertEquals(-122.0841, a.getLongitude(), 1e-7);
    // getMaxAddressLineIndex is the last index, so 2 means three lines.
    assertEquals(2, a.getMaxAddressLineIndex());
    assertEquals("1600 Amphitheatre Parkway", a.getAddressLine(0));
    assertEquals("Mountain View, CA 94043", a.getAddressLine(1));
    assertEquals("USA", a.getAddressLine(2));
    assertEquals("1600", a.getSubThoroughfare());
    assertEquals("Amphitheatre Parkway", a.getThoroughfare());
    assertEquals("Mountain View", a.getLocality());
    assertEquals("Santa Clara County", a.getSubAdminArea());
    assertEquals("California", a.getAdminArea());
    assertEquals("94043", a.getPostalCode());
    assertEquals("United States", a.getCountryName());
    assertEquals("US", a.getCountryCode());
    // Parts the server does not supply stay null rather than becoming empty strings.
    assertNull(a.getSubLocality());
    assertNull(a.getPremises());
    assertTrue(a.hasLatitude() && a.hasLongitude());
  }
}

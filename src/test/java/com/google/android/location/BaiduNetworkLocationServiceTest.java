/*
 * Binds BaiduNetworkLocationService under each action it should serve and checks the binder it
 * returns. Provider actions must return the NetworkLocationProvider singleton's binder with the
 * platform provider interface descriptor. Geocode actions must return a binder that answers a
 * reverse geocode through the test location server. Other actions, and a null action, must give no
 * binder. The internal service is made bindable first so the geocoder can reach it.
 */
package com.google.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.location.provider.IGeocodeProvider;
import android.os.IBinder;

import host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each action name of BaiduNetworkLocationService gives its binder. */
@RunWith(RobolectricTestRunner.class)
public class BaiduNetworkLocationServiceTest {

  @After
  public void tearDown() throws InterruptedException {
    // Drops the provider singleton this test creates, so the next test does not inherit it.
    TestHost.dropProvider();
  }

  @Test
  public void actionsGiveTheirBinders() throws Exception {
    Application app = TestHost.settings();
    // The geocoder binds the internal service itself, so that service has to be reachable by
    // bindService before any geocode action is tried.
    TestHost.internalService(app);

    for (String action : new String[] {"com.google.android.location.NetworkLocationProvider",
        "com.baidu.bms.location.BaiduNetworkLocationProvider",
        "com.android.location.service.NetworkLocationProvider"}) {
      IBinder binder = bind(app, action);
      // assertSame requires the very singleton binder, not merely an equal one.
      assertSame(action, NetworkLocationProvider.getInstance().getBinder(), binder);
      assertEquals(action, "android.location.provider.ILocationProvider",
          binder.getInterfaceDescriptor());
    }

    for (String action : new String[] {"com.google.android.location.GeocodeProvider",
        "com.baidu.bms.location.BaiduGeocodeProvider"}) {
      IGeocodeProvider geocoder = IGeocodeProvider.Stub.asInterface(bind(app, action));
      assertEquals(action, "1600 Amphitheatre Parkway",
          Start.reverseGeocode(app, geocoder, 37.4220, -122.0841, 1).get(0).getAddressLine(0));
    }

    // A provider action with an extra v3 segment and a geocode action under another prefix are
    // both refused, so actions must match exactly.
    assertNull(bind(app, "com.android.location.service.v3.NetworkLocationProvider"));
    assertNull(bind(app, "com.android.location.service.GeocodeProvider"));
    assertNull(bind(app, null));
  }

  private static IBinder bind(Application app, String action) {
    // setClassName targets the service explicitly, so only the action varies between calls, and
    // the same intent goes to both buildService and onBind.
    Intent intent = new Intent(action).setClassName(app,
        BaiduNetworkLocationService.class.getName());
    IBinder binder = Robolectric.buildService(BaiduNetworkLocationService.class, intent)
        .create().get().onBind(intent);
    Start.idle();
    return binder;
  }
}

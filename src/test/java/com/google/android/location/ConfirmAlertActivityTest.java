/*
 * Tests the opt-in dialog from end to end. With the opt-in row removed, binding the provider
 * starts ConfirmAlertActivity. Pressing the positive button then stores 1 under
 * network_location_opt_in, and pressing the negative button stores 0. The one started intent is
 * replayed for both answers, and the row is cleared between them so the first answer cannot mask
 * the second.
 */
package com.google.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gsf.GoogleSettingsContract;

import host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The opt-in dialog. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmAlertActivityTest {

  @After
  public void tearDown() throws InterruptedException {
    TestHost.dropProvider();
  }

  @Test
  public void dialogStoresTheAnswer() throws Exception {
    Application app = TestHost.settings();
    // Without this row the provider sees no opt-in, and that is what makes it start the dialog.
    forgetOptIn(app);
    Start.bindProvider(app, new Start.PrintingManager(), Start.INTERVAL_MILLIS);
    Intent dialog = shadowOf(app).getNextStartedActivity();
    assertNotNull(dialog);
    assertEquals(ConfirmAlertActivity.class.getName(), dialog.getComponent().getClassName());

    // button1 and button2 are the platform's ids for the positive and negative dialog buttons.
    answer(dialog, android.R.id.button1);
    assertEquals(1, NetworkLocationProviderTest.optIn(app));

    forgetOptIn(app);
    answer(dialog, android.R.id.button2);
    assertEquals(0, NetworkLocationProviderTest.optIn(app));
  }

  private static void forgetOptIn(Application app) {
    app.getContentResolver().delete(GoogleSettingsContract.Partner.CONTENT_URI, "name=?",
        new String[] {"network_location_opt_in"});
  }

  /** Shows the dialog, presses the button and lets the dialog go as the platform would. */
  private static void answer(Intent dialog, int button) {
    ActivityController<ConfirmAlertActivity> controller =
        Robolectric.buildActivity(ConfirmAlertActivity.class, dialog).setup();
    controller.get().findViewById(button).performClick();
    Start.idle();
    // A click that does not finish the activity fails here, before the lifecycle is wound down.
    assertTrue(controller.get().isFinishing());
    controller.pause().stop().destroy();
    Start.idle();
  }
}

// Host: the platform's AlarmManager, safe to call from the program's threads as on a device.
// Robolectric's shadow posts each alarm to the main looper and, to reset or cancel it, removes it
// again on the calling thread. The main looper reads the time of its first message outside the
// queue's lock: when the program's thread removes that message meanwhile (the locator resets
// alarm 0 at each event), the looper runs the next one before its time, and an alarm goes off
// early. Here alarms are set and cancelled on the main thread. robolectric.properties names it.
package host;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

@Implements(AlarmManager.class)
public class ThreadSafeAlarmManager extends ShadowAlarmManager {
  /**
   * A Handler on the main looper runs the calls posted from one thread one at a time and in the
   * order posted, so a set followed by a cancel of the same alarm keep their order.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  @Implementation
  @Override
  protected void set(int type, long triggerAtTime, PendingIntent operation) {
    onMain(() -> super.set(type, triggerAtTime, operation));
  }

  @Implementation
  @Override
  protected void cancel(PendingIntent operation) {
    onMain(() -> super.cancel(operation));
  }

  private void onMain(Runnable call) {
    // On the main thread the call runs at once and takes effect before set or cancel returns. From
    // any other thread it only takes effect when the main looper runs the posted call.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      call.run();
    } else {
      main.post(call);
    }
  }
}

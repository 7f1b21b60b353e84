// Host: the platform's PowerManager.WakeLock, thread-safe as on a device. Robolectric's shadow
// synchronizes acquire(long) and release(int) but not acquire(); the program takes its alarm wake
// lock on the main thread (alarm broadcasts) and releases it on its own thread, and a concurrent
// acquire() and release() break the shadow's bookkeeping (ConcurrentModificationException), which
// kills the program's thread. robolectric.properties names it for every run (the start, the tests).
package host;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.WakeLock.class)
public class ThreadSafeWakeLock extends ShadowPowerManager.ShadowWakeLock {
  /**
   * Being synchronized, this acquire() holds this shadow's monitor, the one a synchronized
   * acquire(long) or release(int) of the superclass holds too. An acquire() on the main thread and
   * a release on the program's thread therefore run one after the other.
   */
  @Implementation
  @Override
  protected synchronized void acquire() {
    super.acquire();
  }
}

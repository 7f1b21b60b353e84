// An Os for the tests of the parts above it (CacheUpdater, ActivityDetectionScheduler,
// TravelDetectionManager): a clock the test sets, a folder for files, and a log of the calls.
package host;

import com.google.android.location.os.Os;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class FakeOs {
  public long boot = 1000000;
  public long epoch = 1700000000000L;
  public boolean accelerometer = true;
  /** The calls with their number arguments, e.g. "alarmReset 1 11000", oldest first. */
  public final List<String> calls = new ArrayList<String>();
  /** The requests of glsDeviceLocationQuery. */
  public final List<ProtoBuf> queries = new ArrayList<ProtoBuf>();
  public final Os os;

  public FakeOs() throws IOException {
    File dir = Files.createTempDirectory("nlp").toFile();
    os = (Os) Proxy.newProxyInstance(Os.class.getClassLoader(), new Class<?>[] {Os.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "millisSinceBoot":
              return boot;
            case "millisSinceEpoch":
              return epoch;
            case "bootTime":
              return epoch - boot;
            case "hasAccelerometer":
              return accelerometer;
            case "persistentStateDir":
            case "seenDevicesCacheDir":
            case "nlpParamsStateDir":
              return dir;
            case "glsDeviceLocationQuery":
              queries.add((ProtoBuf) args[0]);
              break;
            default:
              break;
          }
          StringBuilder call = new StringBuilder(method.getName());
          for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] instanceof Number) {
              call.append(' ').append(args[i]);
            }
          }
          calls.add(call.toString());
          Class<?> type = method.getReturnType();
          return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : null;
        });
  }

  /** The time the alarm was last set for, or -1 when it was cancelled since or never set. */
  public long alarm(int id) {
    for (int i = calls.size() - 1; i >= 0; i--) {
      String[] call = calls.get(i).split(" ");
      if (call.length > 1 && call[1].equals(String.valueOf(id))) {
        if (call[0].equals("alarmReset")) {
          return Long.parseLong(call[2]);
        } else if (call[0].equals("alarmCancel")) {
          return -1;
        }
      }
    }
    return -1;
  }

  /** Whether the wake lock is held: acquired and not released since. */
  public boolean held(int id) {
    for (int i = calls.size() - 1; i >= 0; i--) {
      if (calls.get(i).equals("wakeLockAcquire " + id)) {
        return true;
      } else if (calls.get(i).equals("wakeLockRelease " + id)) {
        return false;
      }
    }
    return false;
  }
}

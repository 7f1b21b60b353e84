// An Os for the tests of the parts above it (CacheUpdater, ActivityDetectionScheduler,
// TravelDetectionManager, the locators, NetworkLocator, the indoor models): a clock the test
// sets, a folder for files, the metric model and build of the app, an encryption key when the
// test gives one, and a log of the calls.
package host;

import com.google.android.location.data.NetworkLocation;
import com.google.android.location.os.Os;
import com.google.gmm.common.io.protocol.ProtoBuf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKey;

/**
 * An Os made as a dynamic proxy: every call is answered from the public fields below, logged in
 * calls, and for the gls and report calls its first argument is kept in a list. A test therefore
 * sets the fields, runs the code and then reads what it asked for.
 */
public final class FakeOs {
  /**
   * One daemon thread shared by every FakeOs, so tasks handed out through getExecutor run one at a
   * time in submission order, and they never keep the JVM alive.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "fake-os-executor");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * Milliseconds since boot, set by the test; bootTime is derived as epoch - boot, e.g.
   * 1700000000000 - 1000000 = 1699999000000.
   */
  public long boot = 1000000;
  public long epoch = 1700000000000L;
  /**
   * What hasAccelerometer answers.
   */
  public boolean accelerometer = true;
  /** The calls with their number arguments, e.g. "alarmReset 1 11000", oldest first. */
  public final List<String> calls = new ArrayList<String>();
  /** The requests of glsDeviceLocationQuery. */
  public final List<ProtoBuf> deviceLocationQueries = new ArrayList<ProtoBuf>();
  /** The requests of glsQuery and glsModelQuery, and the locations reported. */
  public final List<ProtoBuf> glsQueries = new ArrayList<ProtoBuf>();
  public final List<ProtoBuf> modelQueries = new ArrayList<ProtoBuf>();
  public final List<NetworkLocation> reports = new ArrayList<NetworkLocation>();
  /** What getEncryptionKey gives; none unless the test sets it. */
  public SecretKey key;
  /**
   * The proxy matches calls by method name only, so overloads of one name share one answer.
   */
  public final Os os;

  public FakeOs() throws IOException {
    // A fresh temporary directory for each FakeOs, returned for all three state-directory calls,
    // so their files sit together and nothing carries over from another instance.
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
            case "openMetricModelRawResource":
              // A relative path, so the tests must run from the project root; every call opens a
              // new stream.
              return new FileInputStream("src/main/res/raw/nlp_metricmodel");
            case "getBuildInfo":
              return new Os.BuildInfo("unknown", "unknown");
            case "getEncryptionKey":
            case "getEncryptionKeyOrNull":
              return key;
            case "getExecutor":
              return EXECUTOR;
            // The recording cases break out of the switch, so they are also logged below and get
            // the default return value.
            case "glsDeviceLocationQuery":
              deviceLocationQueries.add((ProtoBuf) args[0]);
              break;
            case "glsQuery":
              glsQueries.add((ProtoBuf) args[0]);
              break;
            case "glsModelQuery":
              modelQueries.add((ProtoBuf) args[0]);
              break;
            case "locationReport":
              reports.add((NetworkLocation) args[0]);
              break;
            default:
              break;
          }
          // Only Number arguments join the log line, each after a space; ProtoBufs and strings
          // leave no trace, so a reset of alarm 1 to 11000 is logged as "alarmReset 1 11000".
          StringBuilder call = new StringBuilder(method.getName());
          for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] instanceof Number) {
              call.append(' ').append(args[i]);
            }
          }
          calls.add(call.toString());
          Class<?> type = method.getReturnType();
          // Calls not answered in the switch get false for boolean, 0 for int and null for every
          // other return type.
          return type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0 : null;
        });
  }

  /** The time the alarm was last set for, or -1 when it was cancelled since or never set. */
  public long alarm(int id) {
    // Searches newest first, so the last reset or cancel of the id decides: "alarmReset 1 11000"
    // followed by "alarmCancel 1" gives -1, and the reverse order gives 11000.
    for (int i = calls.size() - 1; i >= 0; i--) {
      String[] call = calls.get(i).split(" ");
      // The id must be the first number logged; other calls whose first number equals the id are
      // passed over, because only alarmReset and alarmCancel return.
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
    // The same newest-first search, but it needs the whole line to match, so a call logged with
    // further numbers after the id is not counted.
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

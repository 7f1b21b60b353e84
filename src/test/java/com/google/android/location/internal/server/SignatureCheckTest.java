/*
 * Checks that the network location binder refuses every call from a uid whose package is signed
 * differently from the service, and serves a same-signed uid. One package is installed per uid.
 * The bound binder is then wrapped in proxies that set the calling uid around each transaction.
 * The two shadows do the rest: clearCallingIdentity switches the caller to this process, and
 * checkSignatures compares the signature arrays of the uids' packages. The same-signed caller
 * registers a period before the refused calls, and the debug dump read at the end must show that
 * period.
 */
package com.google.android.location.internal.server;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.Process;

import com.google.android.location.internal.INetworkLocationInternal;

import host.NlpHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBinder.CallingIdentity;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * The binder serves only callers signed with the service's certificate. The host here is a
 * device's binder and package manager, which Robolectric's defaults are not: clearing the calling
 * identity makes this process the caller, and uids' signatures are compared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SignatureCheckTest.DeviceBinder.class,
    SignatureCheckTest.DevicePackageManager.class})
public class SignatureCheckTest {
  // Uids for the two foreign callers. Each gets exactly one package from install, and that package
  // is the one DevicePackageManager.signatures reads back.
  private static final int SAME_SIGNED = 20001;
  private static final int OTHER_SIGNED = 20002;

  @Test
  public void otherSignedCallersAreRefused() throws Exception {
    Application app = NlpHost.setUp();
    // This process's package has the same certificate string as SAME_SIGNED's, so comparing this
    // process's uid with a foreign uid matches only for SAME_SIGNED.
    install(app, Process.myUid(), app.getPackageName(), "a1b2");
    install(app, SAME_SIGNED, "com.example.same", "a1b2");
    install(app, OTHER_SIGNED, "com.example.other", "c3d4");
    // Both proxies wrap this one binder, so the only difference between the two callers is the uid
    // set for each transaction.
    IBinder binder = NlpHost.startInternal(app).get().onBind(new Intent());
    // Stub.asInterface gets null from the proxy's queryLocalInterface and so builds a remote stub
    // whose calls go through transact, where the proxy sets the uid.
    INetworkLocationInternal same = INetworkLocationInternal.Stub.asInterface(
        remote(binder, SAME_SIGNED));
    INetworkLocationInternal other = INetworkLocationInternal.Stub.asInterface(
        remote(binder, OTHER_SIGNED));
    NlpHost.Listener listener = new NlpHost.Listener();

    // This call must succeed without an exception, and its period of 42 is what the dump is
    // checked for at the end.
    same.requestLocationUpdates(42, listener, -1);
    // Each method of the interface is tried from the other-signed uid. The proxy rethrows the
    // cause of the reflective failure, so assertThrows sees the SecurityException itself.
    assertThrows(SecurityException.class, () -> other.requestLocationUpdates(7, listener, -1));
    assertThrows(SecurityException.class, () -> other.cancelLocationUpdates(listener));
    assertThrows(SecurityException.class, () -> other.getRmiInfo(new Location("network")));
    assertThrows(SecurityException.class, () -> other.getDebugDump());
    String dump = same.getDebugDump();
    assertTrue(dump, dump.contains("NLP-Period is currently 42\n"));
  }

  // Registers a package signed with the single certificate string cert, and maps the uid to that
  // package alone.
  private static void install(Application app, int uid, String pkg, String cert) {
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.signatures = new Signature[] {new Signature(cert)};
    shadowOf(app.getPackageManager()).installPackage(info);
    shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
  }

  /** The binder as a process of the uid sees it: each call is a transaction from that uid. */
  private static IBinder remote(IBinder binder, int uid) {
    return (IBinder) java.lang.reflect.Proxy.newProxyInstance(IBinder.class.getClassLoader(),
        new Class<?>[] {IBinder.class}, (proxy, method, args) -> {
          // Returning null forces the remote path. If the local interface were handed back, calls
          // would skip transact and the per-call uid.
          if (method.getName().equals("queryLocalInterface")) {
            return null;
          }
          // The identity in force before the call is saved, and the finally block restores it even
          // when the call throws.
          CallingIdentity before = ShadowBinder.setCallingIdentityForCurrentThread(identity(uid));
          try {
            return method.invoke(binder, args);
          } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so the binder's own exception reaches the caller.
            throw e.getCause();
          } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(before);
          }
        });
  }

  // Builds the identity a transaction from uid carries, inside this process's user.
  private static CallingIdentity identity(int uid) {
    return CallingIdentity.newBuilder().setUid(uid).setPid(uid)
        .setUserHandle(Process.myUserHandle()).build();
  }

  /** A device's binder: once the identity is cleared, this process is the caller. */
  @Implements(Binder.class)
  public static class DeviceBinder extends ShadowBinder {
    @Implementation
    protected static long clearCallingIdentity() {
      // The returned token is the caller's uid, read before the switch, so it names the caller and
      // not this process.
      long caller = Binder.getCallingUid();
      setCallingIdentityForCurrentThread(identity(Process.myUid()));
      return caller;
    }
  }

  /** A device's package manager: two uids match when their packages' signatures are equal. */
  @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
  public static class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected int checkSignatures(int uid1, int uid2) {
      // The two uids' signature arrays are compared element by element with Signature.equals.
      return Arrays.equals(signatures(uid1), signatures(uid2))
          ? PackageManager.SIGNATURE_MATCH : PackageManager.SIGNATURE_NO_MATCH;
    }

    private static Signature[] signatures(int uid) {
      PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
      try {
        // Only the uid's first package is read, and install gives each uid just one. A uid whose
        // getPackagesForUid gives null, or whose package is unknown, yields null.
        return pm.getPackageInfo(pm.getPackagesForUid(uid)[0], PackageManager.GET_SIGNATURES)
            .signatures;
      } catch (PackageManager.NameNotFoundException | NullPointerException e) {
        return null;
      }
    }
  }
}

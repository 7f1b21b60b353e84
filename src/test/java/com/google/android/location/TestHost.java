package com.google.android.location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import host.LocationServer;
import host.Start;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the tests: the host's steps (host.Start) with one location server for the
 * sandbox. The app statics outlive a test (GlsClient keeps the server URI it first saw, the
 * provider singleton its first context), so the server stays up and each test drops the provider
 * left by an earlier one.
 */
public final class TestHost {
  private static LocationServer server;

  private TestHost() {
  }

  /** The server, started once. */
  public static synchronized String serverUri() throws IOException {
    if (server == null) {
      server = Start.startServer();
    }
    return server.uri();
  }

  /** The host's settings (opt-in 1, provider enabled, server URL), no provider from before. */
  public static Application settings() throws IOException {
    Application app = RuntimeEnvironment.getApplication();
    Start.registerSettings(app, serverUri());
    dropProvider();
    return app;
  }

  /** Tears down the provider singleton an earlier test left. */
  public static void dropProvider() {
    NetworkLocationProvider provider = NetworkLocationProvider.getInstance();
    if (provider != null) {
      provider.destroy();
    }
  }

  /**
   * Makes the internal service reachable by bindService, as it is on a device (bindProvider does
   * the same for the provider); for the parts that bind it without the provider.
   */
  public static void internalService(Application app) {
    Class<com.google.android.location.internal.server.NetworkLocationService> internal =
        com.google.android.location.internal.server.NetworkLocationService.class;
    Intent intent = new Intent().setClassName(app, internal.getName());
    IBinder binder = Robolectric.buildService(internal, intent).create().get().onBind(intent);
    shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
  }

  /** Idles the main looper until the condition holds, for at most Start.WAIT_MILLIS. */
  public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + Start.WAIT_MILLIS;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return condition.getAsBoolean();
  }

  /** What a dump of the binder (as dumpsys asks it) prints. */
  public static String dump(IBinder binder) {
    try {
      File file = File.createTempFile("dump", ".txt");
      try (FileOutputStream out = new FileOutputStream(file)) {
        binder.dump(out.getFD(), new String[0]);
      }
      try (FileInputStream in = new FileInputStream(file)) {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      } finally {
        file.delete();
      }
    } catch (IOException | RemoteException e) {
      throw new IllegalStateException(e);
    }
  }
}

/*
 * Static helpers shared by the tests. serverUri starts one LocationServer the first time it is
 * called and keeps it for the whole run, and settings points the app at it. internalService and
 * dropProvider set up and tear down services, while waitFor and dump let tests poll a binder's
 * dump. The reply builders nest ProtoBufs with LocationServer.msg, which takes a message type and
 * then alternating tags and values.
 */
package com.google.android.location;

import static host.LocationServer.msg;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.location.data.WifiUtils;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;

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
 * provider singleton its first context), so the server stays up and each test that makes a
 * provider drops it at its end. For the rule tests: server replies built as the server builds them.
 */
public final class TestHost {
  private static LocationServer server;

  private TestHost() {
  }

  /** The server, started once. */
  public static synchronized String serverUri() throws IOException {
    // synchronized makes the check and the start one step, so concurrent callers share a single
    // server.
    if (server == null) {
      server = Start.startServer();
    }
    return server.uri();
  }

  /** The host's settings (opt-in 1, provider enabled, server URL). */
  public static Application settings() throws IOException {
    Application app = RuntimeEnvironment.getApplication();
    Start.registerSettings(app, serverUri());
    return app;
  }

  /**
   * Tears down the provider singleton at the end of a test that made one: its client unbinds
   * and its "NLP Client" thread ends within the test (an unbind left to a later test's
   * application would report a disconnection with no component, which a device never does).
   */
  public static void dropProvider() throws InterruptedException {
    // getInstance is null when the test made no provider, and then nothing is torn down.
    NetworkLocationProvider provider = NetworkLocationProvider.getInstance();
    if (provider != null) {
      provider.destroy();
      // Joins every thread named NLP Client for at most WAIT_MILLIS each, so a stuck thread delays
      // the test but cannot hang it.
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.getName().equals("NLP Client")) {
          thread.join(Start.WAIT_MILLIS);
        }
      }
      Start.idle();
    }
  }

  /**
   * Makes the internal service reachable by bindService, as it is on a device (bindProvider does
   * the same for the provider); for the parts that bind it without the provider.
   */
  public static IBinder internalService(Application app) {
    Class<com.google.android.location.internal.server.NetworkLocationService> internal =
        com.google.android.location.internal.server.NetworkLocationService.class;
    Intent intent = new Intent().setClassName(app, internal.getName());
    IBinder binder = Robolectric.buildService(internal, intent).create().get().onBind(intent);
    // Registers the binder for the component, so later bindService calls on the shadow application
    // receive it.
    shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
    return binder;
  }

  /** Idles the main looper until the condition holds, for at most Start.WAIT_MILLIS. */
  public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
    // The deadline uses the wall clock because idling does not advance real time; the sleep
    // between polls gives other threads time to work.
    long end = System.currentTimeMillis() + Start.WAIT_MILLIS;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // The condition is checked once more after the deadline, so the result reflects the final
    // state.
    return condition.getAsBoolean();
  }

  /** What a dump of the binder (as dumpsys asks it) prints. */
  public static String dump(IBinder binder) {
    try {
      // IBinder.dump writes to a FileDescriptor, so the output goes through a temporary file that
      // is deleted after reading.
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
      // Checked failures become unchecked ones, so the lambdas passed to waitFor can call dump.
      throw new IllegalStateException(e);
    }
  }

  /**
   * A GLOC_REPLY as the location server answers one request element: the element's status and
   * device entries (GDEVICE_LOCATION).
   */
  public static ProtoBuf reply(int status, ProtoBuf... devices) {
    // The element carries its status at tag 1, and each device is appended at tag 3.
    ProtoBuf element = msg(null, 1, status);
    for (ProtoBuf device : devices) {
      element.addProtoBuf(3, device);
    }
    // The outer reply has RPC status 0 at tag 1 and exactly one element at tag 2, which is the
    // shape Utils.containsOneValidGLocRequestElement accepts.
    return msg(LocserverMessageTypes.GLOC_REPLY, 1, 0, 2, element);
  }

  /** The device entry of a known access point; uncertaintyM below 40 makes it trusted most. */
  public static ProtoBuf ap(long mac, double lat, double lng, int accuracyM, int confidence,
      int uncertaintyM) {
    ProtoBuf location = location(lat, lng, accuracyM, confidence);
    // The uncertainty goes into tag 20 of the location.
    location.setInt(20, uncertaintyM);
    // A known access point has its location at tag 1 and its device at tag 3, while unknownAp
    // carries only tag 3.
    return msg(null, 1, location, 3, wifiDevice(mac));
  }

  /** The device entry of an access point the server has no position for. */
  public static ProtoBuf unknownAp(long mac) {
    return msg(null, 3, wifiDevice(mac));
  }

  /** The device entry of a cell, or of a cell without position when accuracyM is negative. */
  public static ProtoBuf cell(int mcc, int mnc, int lac, int cid, double lat, double lng,
      int accuracyM, int confidence) {
    ProtoBuf gcell = msg(LocserverMessageTypes.GCELL, 1, lac, 2, cid, 3, mnc, 4, mcc);
    // A negative accuracy leaves out tag 1 entirely, giving a cell without a position.
    return accuracyM < 0 ? msg(null, 2, gcell)
        : msg(null, 1, location(lat, lng, accuracyM, confidence), 2, gcell);
  }

  private static ProtoBuf location(double lat, double lng, int accuracyM, int confidence) {
    // Coordinates are stored as degrees times 1e7, rounded to int; for example, 37.4223 becomes
    // 374223000.
    return msg(LocserverMessageTypes.GLOCATION, 1, msg(LocserverMessageTypes.GLAT_LNG,
        1, (int) Math.round(lat * 1e7), 2, (int) Math.round(lng * 1e7)), 3, accuracyM,
        4, confidence);
  }

  private static ProtoBuf wifiDevice(long mac) {
    // The MAC goes in twice, as text from WifiUtils.macToString at tag 1 and as the raw long at
    // tag 8.
    return msg(LocserverMessageTypes.GWIFI_DEVICE, 1, WifiUtils.macToString(mac), 8, mac);
  }
}

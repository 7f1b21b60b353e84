/*
 * Tests GlsClient against Robolectric settings and a local HTTP server. GlsClient.init reads the
 * url:google_location_server setting from Gservices and sets up MobileServiceMux; the test reads
 * the mux's private singleton, and that object's configuration serverUri, by reflection. query
 * sends a request through the mux and hands the parsed reply, or null, to
 * CallbackRunner.glsQueryResponse. The singleton is cleared before each init and restored after
 * each test. A loopback server answering every post with a fixed body shows the platform key
 * written into requests, and how a reply that does not parse is handled.
 */
package com.google.android.location.os.real;

import static host.LocationServer.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContentValues;

import com.google.android.gsf.GoogleSettingsProvider;
import com.google.android.gsf.Gservices;
import com.google.android.location.TestHost;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;
import com.google.masf.MobileServiceMux;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * GlsClient: the server URI it takes from Gservices, the platform key it sends and the replies it
 * hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class GlsClientTest {
  /**
   * The URI init falls back to whenever the setting is absent or is not an exact rewrite of this
   * one.
   */
  private static final String DEFAULT = "https://www.google.com/loc/m/api";

  private Application app;
  private Field singleton;
  private Object kept;
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    app = TestHost.settings();
    singleton = MobileServiceMux.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    // The singleton present before the test is kept so that tearDown can restore it after
    // serverUri has replaced it.
    kept = singleton.get(null);
  }

  @After
  public void tearDown() throws Exception {
    singleton.set(null, kept);
    if (server != null) {
      // A delay of 0 stops the server without waiting for open exchanges.
      server.stop(0);
    }
  }

  @Test
  public void onlyTheExactRewriteRuleChangesTheServer() throws Exception {
    // Only "default rewrite target", with exactly these three words, changes the URI. Extra words,
    // a missing target, another verb, another source, or no setting all leave the default.
    assertEquals("http://h/api", serverUri(DEFAULT + " rewrite http://h/api"));
    assertEquals(DEFAULT, serverUri(DEFAULT + " rewrite http://h/api more"));
    assertEquals(DEFAULT, serverUri(DEFAULT + " rewrite"));
    assertEquals(DEFAULT, serverUri(DEFAULT + " redirect http://h/api"));
    assertEquals(DEFAULT, serverUri("https://example.com/api rewrite http://h/api"));
    assertEquals(DEFAULT, serverUri(null));
  }

  /** The key saved in the cache folder goes with each request until it is deleted. */
  @Test
  public void aDeletedPlatformKeyIsNoLongerSent() throws Exception {
    BlockingQueue<Optional<ProtoBuf>> replies = new LinkedBlockingQueue<>();
    // Every post is answered with a GLOC_REPLY whose only field, 1, is 0.
    GlsClient client = client(msg(LocserverMessageTypes.GLOC_REPLY, 1, 0).toByteArray(), replies);
    try (DataOutputStream out = new DataOutputStream(
        new FileOutputStream(new File(app.getCacheDir(), "nlp_GlsPlatformKey")))) {
      // The key file holds one writeUTF string: a two-byte length followed by the modified UTF-8
      // bytes.
      out.writeUTF("key-1");
    }
    ProtoBuf request = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST);
    // query writes into the request object itself. Once the reply is polled, the key is read from
    // field 3 of the request's field 1 message.
    client.query(request, null);
    replies.poll(10, TimeUnit.SECONDS);
    assertEquals("key-1", request.getProtoBuf(1).getString(3));

    // The call is static, so it acts on the key whatever client exists, and the next request must
    // lack field 3.
    GlsClient.deletePlatformKey();
    request = new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST);
    client.query(request, null);
    replies.poll(10, TimeUnit.SECONDS);
    assertFalse(request.getProtoBuf(1).has(3));
  }

  /** A 200 reply cut short reaches the locator as no reply, as a failed request does. */
  @Test
  public void aReplyThatFailsToParseIsNone() throws Exception {
    byte[] whole = msg(LocserverMessageTypes.GLOC_REPLY, 1, 0).toByteArray();
    // copyOf leaves room for three bytes after the whole reply. In protobuf, tag 0x12 is field 2
    // with the length-delimited wire type.
    byte[] cut = Arrays.copyOf(whole, whole.length + 3);
    // Field 2, five bytes long, cut after the first.
    System.arraycopy(new byte[] {0x12, 5, 8}, 0, cut, whole.length, 3);
    BlockingQueue<Optional<ProtoBuf>> replies = new LinkedBlockingQueue<>();
    client(cut, replies).query(new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST), null);
    // The callback received null, which Optional.ofNullable queued as empty.
    assertEquals(Optional.empty(), replies.poll(10, TimeUnit.SECONDS));
  }

  /**
   * A GlsClient set up anew on a server answering each post with the body; the query replies go
   * to the queue.
   */
  private GlsClient client(byte[] body, BlockingQueue<Optional<ProtoBuf>> replies)
      throws Exception {
    // Port 0 makes the system pick a free port, read back below for the rewrite target; a backlog
    // of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      // The declared length equals the body, so the client receives exactly these bytes, including
      // a reply cut short.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // Points the mux at the loopback server through the rewrite rule; serverUri also runs init
    // again.
    serverUri(DEFAULT + " rewrite http://127.0.0.1:" + server.getAddress().getPort() + "/");
    return new GlsClient(app, null, new CallbackRunner(app, null, null) {
      @Override
      public void glsQueryResponse(ProtoBuf response) {
        // Every reply, null included, is queued, so a failed query shows up as Optional.empty
        // rather than a timeout.
        replies.add(Optional.ofNullable(response));
      }
    });
  }

  /** The URI the MASF mux is set up with by GlsClient.init under the given setting. */
  private String serverUri(String setting) throws Exception {
    // The old row is deleted first so that a value from an earlier call never lingers when setting
    // is null.
    app.getContentResolver().delete(Gservices.CONTENT_URI, "name=?",
        new String[] {"url:google_location_server"});
    if (setting != null) {
      ContentValues values = new ContentValues();
      values.put(GoogleSettingsProvider.NAME, "url:google_location_server");
      values.put(GoogleSettingsProvider.VALUE, setting);
      app.getContentResolver().insert(Gservices.CONTENT_URI, values);
    }
    // The singleton is cleared so that init sets the mux up again under the new setting.
    singleton.set(null, null);
    GlsClient.init(app);
    Object configuration = field(singleton.get(null), "configuration");
    return (String) field(configuration, "serverUri");
  }

  private static Object field(Object object, String name) throws Exception {
    // getDeclaredField searches only the object's own class, not its superclasses.
    Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }
}

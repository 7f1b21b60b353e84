/*
 * Tests how the internal service saves and loads its state across restarts. runAndStop fills the
 * caches with one server query, then destroys the service, which writes nlp_state in the cache
 * directory. restart starts a fresh service and locates the third scan. The first test checks that
 * the file does not hold the text in clear, is owner-only, lets the restart locate without a
 * query, and is rewritten by a checkpoint after two hours. The second test changes android_id
 * before restarting and expects a server query.
 */
package com.google.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gsf.GoogleSettingsProvider;
import com.google.android.gsf.Gservices;
import com.google.android.location.internal.INetworkLocationInternal;
import com.google.android.location.internal.server.NetworkLocationService;

import host.NlpHost;
import host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;

/**
 * The caches are saved encrypted when the internal service is destroyed and at
 * checkpoints, and loaded when it starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
  private Application app;
  private List<Start.Scan> scans;
  /**
   * Set by each start and used by stop, serverQueries and the tests, so they always refer to the
   * most recent service.
   */
  private ServiceController<NetworkLocationService> service;
  private INetworkLocationInternal nlp;

  @Before
  public void setUp() throws Exception {
    app = NlpHost.setUp();
    scans = Start.readScans(new File("stubs/host/sample-scans.txt"));
  }

  /** The platform starts the service; a client asks for a location each minute. */
  private NlpHost.Listener start() throws Exception {
    service = NlpHost.startInternal(app);
    nlp = INetworkLocationInternal.Stub.asInterface(service.get().onBind(new Intent()));
    NlpHost.Listener listener = new NlpHost.Listener();
    nlp.requestLocationUpdates(60, listener, -1);
    return listener;
  }

  /** The platform destroys the service, as when the process is stopped, and it stops itself. */
  private void stop() throws Exception {
    service.destroy();
    // Waits until the service has stopped itself, before the tests read or replace the state file.
    NlpHost.await(() -> shadowOf(app).getNextStoppedService() != null);
  }

  /** Fills the caches from the server with the first sample scan, then the service stops. */
  private void runAndStop() throws Exception {
    NlpHost.Listener listener = start();
    assertNotNull(NlpHost.deliver(app, nlp, scans.get(0), 0, listener));
    assertEquals(1, serverQueries());
    stop();
  }

  /** Starts the service again and returns the location it reports for the third scan. */
  private Location restart() throws Exception {
    NlpHost.Listener listener = start();
    Location location = NlpHost.deliver(app, nlp, scans.get(2), 0, listener);
    // In both tests the third scan is located as a cell fix.
    assertEquals("cell", location.getExtras().getString("networkLocationType"));
    return location;
  }

  private int serverQueries() {
    // Counts queries in the current service's dump, so a restarted service counts again from 0.
    return NlpHost.count(NlpHost.dump(nlp), " GLS_QUERY\n");
  }

  @Test
  public void cachesSavedOnDestroyLocateTheNextStartAndCheckpointsSave() throws Exception {
    runAndStop();
    File state = new File(app.getCacheDir(), "nlp_state");
    byte[] saved = Files.readAllBytes(state.toPath());
    // ISO_8859_1 maps every byte to one char, so the search covers the raw bytes, and the text
    // must not appear in clear.
    assertFalse(new String(saved, StandardCharsets.ISO_8859_1).contains("310:260:10301:22001"));
    // Only the owner may read and write the file.
    assertEquals("rw-------",
        PosixFilePermissions.toString(Files.getPosixFilePermissions(state.toPath())));

    assertEquals("cached", restart().getExtras().getString("networkLocationSource"));
    // Zero queries: the restarted service located the scan from the loaded caches.
    assertEquals(0, serverQueries());

    // Two hours on, a checkpoint saves the state while the service runs.
    state.delete();
    // The file was deleted just before, so its return can only come from the checkpoint; idling
    // the main looper for 2 h 1 min moves Robolectric's clock past the two-hour mark.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusMinutes(1));
    NlpHost.await(state::exists);
    stop();
  }

  @Test
  public void stateSavedUnderAnotherKeyGivesEmptyCaches() throws Exception {
    runAndStop();
    // A new android_id changes the key the state is read with, so the saved caches cannot be used.
    ContentValues androidId = new ContentValues();
    androidId.put(GoogleSettingsProvider.NAME, "android_id");
    androidId.put(GoogleSettingsProvider.VALUE, "2718281828459045");
    app.getContentResolver().insert(Gservices.CONTENT_URI, androidId);

    restart();
    // One query: the caches loaded empty, so the scan had to go to the server.
    assertEquals(1, serverQueries());
    stop();
  }
}

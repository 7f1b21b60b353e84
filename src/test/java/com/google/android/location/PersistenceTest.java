package com.google.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.android.gsf.GoogleSettingsProvider;
import com.google.android.gsf.Gservices;
import com.google.android.location.cache.ModelState;
import com.google.android.location.data.NetworkLocation;
import com.google.android.location.data.TravelDetectionType;
import com.google.android.location.os.EventLog;
import com.google.android.location.os.LocationInterface;
import com.google.android.location.os.real.RealOs;

import host.NlpHost;
import host.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 8: the caches are saved encrypted when the NLP quits and at checkpoints, and loaded when
 * it starts again, as ServiceThread builds and tears down its RealOs.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
  private Application app;
  private final Start.PrintingManager manager = new Start.PrintingManager();
  private final List<NetworkLocation> reported = new CopyOnWriteArrayList<NetworkLocation>();
  private List<Start.Scan> scans;
  private EventLog eventLog;
  private RealOs os;

  @Before
  public void setUp() throws Exception {
    app = TestHost.settings();
    scans = Start.readScans(new File("stubs/host/sample-scans.txt"));
  }

  /** What ServiceThread.updateState does when the NLP is enabled, with the period of a client. */
  private void startNlp() {
    eventLog = new EventLog(RealOs::sinceBootMillis, null, null);
    os = new RealOs(app, eventLog, new RealOs.LocationReceiver() {
      @Override
      public void locationReport(NetworkLocation location, TravelDetectionType type) {
        reported.add(location);
        manager.locations.add(new Location(LocationManager.NETWORK_PROVIDER));
      }

      @Override
      public LocationInterface getLastKnownLocation() {
        return null;
      }
    });
    new NetworkProvider(os, os.getNlpParamsState(), ModelState.create(os));
    os.setPeriod(60, true);
    Start.idle();
  }

  private void quit(boolean saveState) {
    os.quit(saveState);
    os.join();
  }

  private int serverQueries() {
    StringWriter dump = new StringWriter();
    eventLog.dump(new SimpleDateFormat("HH:mm:ss"), 0, 0, new PrintWriter(dump));
    return NlpHost.count(dump.toString(), " GLS_QUERY\n");
  }

  /**
   * Fills the caches from the server with the first sample scan, then quits saving the state.
   * The Wi-Fi goes quiet first, so that the next start hears only the cell (the third scan).
   */
  private void runAndQuit() throws Exception {
    startNlp();
    assertNotNull(Start.deliverScan(app, scans.get(0), 0, manager));
    assertEquals(1, serverQueries());
    shadowOf(app.getSystemService(WifiManager.class)).setScanResults(scans.get(2).wifis);
    quit(true);
  }

  /** Starts the NLP again and returns the first location it reports for the third scan. */
  private NetworkLocation restart() throws Exception {
    reported.clear();
    startNlp();
    assertNotNull(Start.deliverScan(app, scans.get(2), 0, manager));
    return reported.get(0);
  }

  @Test
  public void cachesSavedOnQuitLocateTheNextStartAndCheckpointsSave() throws Exception {
    runAndQuit();
    File state = new File(app.getCacheDir(), "nlp_state");
    byte[] saved = Files.readAllBytes(state.toPath());
    assertFalse(new String(saved, StandardCharsets.ISO_8859_1).contains("310:260:10301:22001"));

    NetworkLocation location = restart();
    assertSame(location.cellResult, location.bestResult);
    assertEquals(0, serverQueries());

    // Two hours on, a checkpoint saves the state without a quit.
    state.delete();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusMinutes(1));
    NlpHost.await(state::exists);
    quit(false);
  }

  @Test
  public void stateSavedUnderAnotherKeyGivesEmptyCaches() throws Exception {
    runAndQuit();
    ContentValues androidId = new ContentValues();
    androidId.put(GoogleSettingsProvider.NAME, "android_id");
    androidId.put(GoogleSettingsProvider.VALUE, "2718281828459045");
    app.getContentResolver().insert(Gservices.CONTENT_URI, androidId);

    NetworkLocation location = restart();
    assertSame(location.cellResult, location.bestResult);
    assertEquals(1, serverQueries());
    quit(false);
  }
}

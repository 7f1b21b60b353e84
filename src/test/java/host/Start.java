// Host stand-in: the platform's part under Robolectric. It starts the location-server stand-in,
// registers the GSF settings as the GSF app would have them, binds the network location provider
// and the geocoder as the platform does, delivers Wi-Fi and cell scans from a file, and prints
// what the program reports. Everything else is the program's own.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.location.provider.IGeocodeProvider;
import android.location.provider.ILocationProvider;
import android.location.provider.ILocationProviderManager;
import android.location.provider.ProviderProperties;
import android.location.provider.ProviderRequest;
import android.location.provider.ReverseGeocodeRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gsf.GoogleSettingsContract;
import com.google.android.gsf.GoogleSettingsProvider;
import com.google.android.gsf.Gservices;
import com.google.android.location.GeocodeService;
import com.google.android.location.NetworkLocationService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@code host.Start SCANS LAT LNG NAME}: one run of the program under its host. SCANS is a text
 * file of scans: each scan begins with a line "scan" and holds lines
 * "wifi BSSID RSSI_DBM [SSID]" and at most one "cell MCC MNC LAC CID RSSI_DBM"; blank lines and
 * lines beginning with '#' are skipped. LAT LNG is the point to reverse-geocode, NAME the place to
 * geocode.
 */
public class Start {
  /** The interval the platform asks the provider for, and the time let pass between scans. */
  public static final long INTERVAL_MILLIS = 60000;
  /** How long (real time) to wait for the location of one scan. */
  public static final long WAIT_MILLIS = 20000;

  /**
   * Run reads the four arguments back from system properties, because JUnitCore creates it without
   * arguments. The exit code is 2 for wrong usage, 1 when the run fails and 0 when it succeeds.
   */
  public static void main(String[] args) {
    if (args.length != 4) {
      System.err.println("usage: host.Start SCANS_FILE LATITUDE LONGITUDE PLACE_NAME");
      System.exit(2);
    }
    System.setProperty("host.scans", args[0]);
    System.setProperty("host.lat", args[1]);
    System.setProperty("host.lng", args[2]);
    System.setProperty("host.name", args[3]);
    // Running Run through JUnit lets RobolectricTestRunner build the Android sandbox; the stack
    // trace of each failure is printed before the exit.
    Result result = new JUnitCore().run(Run.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The run itself, inside Robolectric's sandbox. */
  @RunWith(RobolectricTestRunner.class)
    public static class Run {
    /**
     * In order: start the server, register the settings, bind the provider, deliver every scan,
     * then bind the geocoder and query it both ways. The provider must be bound before the first
     * scan, or that scan's location would have nowhere to go.
     */
    @Test
    public void run() throws Exception {
      List<Scan> scans = readScans(new File(System.getProperty("host.scans")));
      Application app = RuntimeEnvironment.getApplication();

      LocationServer server = startServer();
      try {
        registerSettings(app, server.uri());
        PrintingManager manager = new PrintingManager();
        bindProvider(app, manager, INTERVAL_MILLIS);
        for (int i = 0; i < scans.size(); i++) {
          System.out.println("scan " + (i + 1) + ": " + scans.get(i));
          // The first scan is delivered at once, and each later one after INTERVAL_MILLIS of
          // shadow time, so the alarms the program set go off between scans as they would on a
          // device.
          if (deliverScan(app, scans.get(i), i == 0 ? 0 : INTERVAL_MILLIS, manager) == null) {
            System.out.println("  no location reported");
          }
        }

        IGeocodeProvider geocoder = bindGeocoder(app);
        double lat = Double.parseDouble(System.getProperty("host.lat"));
        double lng = Double.parseDouble(System.getProperty("host.lng"));
        System.out.println("reverse geocode " + lat + "," + lng + ":");
        // Asks for at most 5 addresses; the forward query below uses the same limit.
        print(reverseGeocode(app, geocoder, lat, lng, 5));
        String name = System.getProperty("host.name");
        System.out.println("forward geocode \"" + name + "\":");
        print(forwardGeocode(app, geocoder, name, 5));
      } finally {
        // Stopped in finally, so the port is released even when a step throws.
        server.stop();
      }
    }
  }

  /** The location-server stand-in on a free port, answering from its data file. */
  public static LocationServer startServer() throws IOException {
    LocationServer server = new LocationServer(new File("stubs/host/locserver.txt"));
    // Port 0 lets the system pick a free port, which uri() then reports.
    server.start(0);
    return server;
  }

  /**
   * The GSF settings provider, registered as the installed GSF app would have it, with an
   * android_id, the server setting pointing at serverUri and the opt-in given; and the network
   * location provider enabled.
   */
  public static void registerSettings(Application app, String serverUri) {
    // Creates the provider under its authority, so the resolver calls below reach it.
    Robolectric.buildContentProvider(GoogleSettingsProvider.class)
        .create(GoogleSettingsProvider.AUTHORITY);
    ContentResolver resolver = app.getContentResolver();
    putGservices(resolver, "android_id", "3141592653589793");
    // The value maps the location server's URL to serverUri with the keyword "rewrite", so the
    // program's server requests go to the server given here.
    putGservices(resolver, "url:google_location_server",
        "https://www.google.com/loc/m/api rewrite " + serverUri);
    GoogleSettingsContract.Partner.putString(resolver, "network_location_opt_in", "1");
    // Enabled in two places, because the Settings.Secure value and the shadow LocationManager keep
    // separate state.
    Settings.Secure.setLocationProviderEnabled(resolver, LocationManager.NETWORK_PROVIDER, true);
    shadowOf(app.getSystemService(LocationManager.class))
        .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    // Alarms go off as the clock passes them, as on a device.
    ShadowAlarmManager.setAutoSchedule(true);
  }

  private static void putGservices(ContentResolver resolver, String name, String value) {
    // Gservices rows are name and value pairs, inserted through the provider registered above.
    ContentValues values = new ContentValues();
    values.put(GoogleSettingsProvider.NAME, name);
    values.put(GoogleSettingsProvider.VALUE, value);
    resolver.insert(Gservices.CONTENT_URI, values);
  }

  /**
   * What the platform does to bind the provider. The internal service is made reachable
   * by bindService, then the top-level service is bound and its ILocationProvider is handed the
   * manager and a request with the interval.
   */
  public static ILocationProvider bindProvider(Application app,
      ILocationProviderManager manager, long intervalMillis) throws RemoteException {
    // Builds the internal service directly and registers its binder with the shadow application,
    // so a bindService to that component, as the top-level service makes, is answered with this
    // binder.
    Intent internal = new Intent().setClassName(app,
        com.google.android.location.internal.server.NetworkLocationService.class.getName());
    IBinder internalBinder = Robolectric.buildService(
        com.google.android.location.internal.server.NetworkLocationService.class, internal)
        .create().get().onBind(internal);
    shadowOf(app).setComponentNameAndServiceForBindService(internal.getComponent(),
        internalBinder);

    // The provider action the platform binds with, aimed at the top-level service class.
    Intent intent = new Intent("com.android.location.service.v3.NetworkLocationProvider")
        .setClassName(app, NetworkLocationService.class.getName());
    ILocationProvider provider = ILocationProvider.Stub.asInterface(
        Robolectric.buildService(NetworkLocationService.class, intent).create().get()
            .onBind(intent));
    // The manager is set before the request, so locations from the first request already have
    // somewhere to go.
    provider.setLocationProviderManager(manager);
    provider.setRequest(new ProviderRequest.Builder().setIntervalMillis(intervalMillis).build());
    // Runs the main-looper work the request started.
    idle();
    return provider;
  }

  /** The platform's side of the provider: keeps and prints what is reported. */
  public static class PrintingManager extends ILocationProviderManager.Stub {
    /**
     * A copy-on-write list, so deliverScan can poll its size and read entries while reports are
     * being added.
     */
    public final List<Location> locations = new CopyOnWriteArrayList<Location>();

    @Override
    public void onInitialize(boolean allowed, ProviderProperties properties, String tag) {
    }

    @Override
    public void onSetAllowed(boolean allowed) {
    }

    @Override
    public void onSetProperties(ProviderProperties properties) {
    }

    @Override
    public void onReportLocation(Location location) {
      System.out.println("  location " + describe(location));
      locations.add(location);
    }

    @Override
    public void onReportLocations(List<Location> locations) {
      // Each location of a batch is printed and kept like a single report, in the batch's order.
      for (Location location : locations) {
        onReportLocation(location);
      }
    }

    @Override
    public void onFlushComplete() {
    }
  }

  /** One scan of the input file: the Wi-Fi scan results and the serving cell, if any. */
  public static class Scan {
    public final List<ScanResult> wifis = new ArrayList<ScanResult>();
    /**
     * The whole "cell" line split on whitespace: index 0 is "cell", then MCC, MNC, LAC, CID and
     * RSSI in dBm at indexes 1 to 5.
     */
    public String[] cell;

    @Override
    public String toString() {
      // E.g. "3 wifi" for a scan without a cell, or "2 wifi, cell" followed by the cell line's
      // fields.
      return wifis.size() + " wifi" + (cell == null ? "" : ", " + String.join(" ", cell));
    }
  }

  public static List<Scan> readScans(File file) throws IOException {
    List<Scan> scans = new ArrayList<Scan>();
    for (String line : Files.readAllLines(file.toPath())) {
      // Splits into at most four fields, so an SSID with spaces stays whole: "wifi
      // 00:11:22:33:44:55 -60 My Net" gives the SSID "My Net". A blank line trims to one empty
      // field and is skipped.
      String[] fields = line.trim().split("\\s+", 4);
      if (fields[0].isEmpty() || fields[0].startsWith("#")) {
        continue;
      } else if (fields[0].equals("scan")) {
        scans.add(new Scan());
      } else if (fields[0].equals("wifi")) {
        ScanResult wifi = new ScanResult();
        wifi.BSSID = fields[1];
        wifi.level = Integer.parseInt(fields[2]);
        wifi.SSID = fields.length > 3 ? fields[3] : "";
        // Every Wi-Fi result gets the same fixed frequency, since the file gives none.
        wifi.frequency = 2437;
        // Wifi and cell lines attach to the last scan opened, so a "scan" line must come before
        // them; otherwise get(-1) throws.
        scans.get(scans.size() - 1).wifis.add(wifi);
      } else if (fields[0].equals("cell")) {
        // A second cell line in the same scan replaces the first.
        scans.get(scans.size() - 1).cell = line.trim().split("\\s+");
      } else {
        // An unknown keyword stops the reading and names the line.
        throw new IOException("bad line in " + file + ": " + line);
      }
    }
    return scans;
  }

  /**
   * The radios see the scan; after afterMillis have passed (the alarms the program set
   * go off meanwhile) the Wi-Fi scan completes. Runs the main looper until the next location is
   * reported, and returns it, or null when none comes within WAIT_MILLIS.
   */
  public static Location deliverScan(Application app, Scan scan, long afterMillis,
      PrintingManager manager) throws InterruptedException {
    // Takes the count first, so only a location reported after this call is returned, never an
    // earlier one.
    int reported = manager.locations.size();
    shadowOf(app.getSystemService(WifiManager.class)).setScanResults(scan.wifis);
    if (scan.cell != null) {
      TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
      // The network operator string is the MCC followed by the MNC.
      shadowOf(telephony).setNetworkOperator(scan.cell[1] + scan.cell[2]);
      shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
      GsmCellLocation cell = new GsmCellLocation();
      cell.setLacAndCid(Integer.parseInt(scan.cell[3]), Integer.parseInt(scan.cell[4]));
      shadowOf(telephony).setCellLocation(cell);
      // Only the GSM part carries the scan's RSSI; the other technologies use their default
      // strengths.
      shadowOf(telephony).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(),
          new CellSignalStrengthGsm(Integer.parseInt(scan.cell[5]), 99, Integer.MAX_VALUE),
          new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
          new CellSignalStrengthLte(), new CellSignalStrengthNr()));
    }
    // Shadow time runs for afterMillis before the results broadcast, and alarms due in that span
    // go off.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
    app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    // Polls in real time, up to WAIT_MILLIS, and idles the main looper each round, since the
    // program's answer may need tasks that are queued there.
    while (manager.locations.size() == reported && System.currentTimeMillis() < end) {
      idle();
      Thread.sleep(10);
    }
    idle();
    // Returns the first new location; any later ones from the same wait stay in manager.locations.
    return manager.locations.size() > reported ? manager.locations.get(reported) : null;
  }

  /** Runs what is due on the main looper. */
  public static void idle() {
    // Runs only the tasks that are already due, without moving the clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What the platform does to bind the geocoder. */
  public static IGeocodeProvider bindGeocoder(Application app) {
    Intent intent = new Intent("com.android.location.service.GeocodeProvider")
        .setClassName(app, GeocodeService.class.getName());
    return IGeocodeProvider.Stub.asInterface(
        Robolectric.buildService(GeocodeService.class, intent).create().get().onBind(intent));
  }

  public static List<Address> reverseGeocode(Application app, IGeocodeProvider geocoder,
      double lat, double lng, int max) throws RemoteException {
    Answer answer = new Answer();
    geocoder.reverseGeocode(new ReverseGeocodeRequest.Builder(lat, lng, max,
        Locale.getDefault(), Process.myUid(), app.getPackageName()).build(), answer);
    // If neither callback ran before this point, get returns null.
    return answer.get();
  }

  /** Forward geocoding without a box, as the platform asks for it (all bounds 0). */
  public static List<Address> forwardGeocode(Application app, IGeocodeProvider geocoder,
      String name, int max) throws RemoteException {
    Answer answer = new Answer();
    // The result count comes after the four zero bounds, and is capped at max.
    geocoder.forwardGeocode(new ForwardGeocodeRequest.Builder(name, 0, 0, 0, 0, max,
        Locale.getDefault(), Process.myUid(), app.getPackageName()).build(), answer);
    return answer.get();
  }

  /** The platform's geocode callback; the provider answers before its call returns. */
  private static class Answer extends IGeocodeCallback.Stub {
    private List<Address> addresses;
    private String error;

    @Override
    public void onError(String error) {
      this.error = error;
    }

    @Override
    public void onResults(List<Address> addresses) {
      this.addresses = addresses;
    }

    List<Address> get() {
      // An error takes precedence over any results, and its message is carried in the exception.
      if (error != null) {
        throw new IllegalStateException("geocoder error: " + error);
      }
      return addresses;
    }
  }

  private static void print(List<Address> addresses) {
    // An empty list prints a single line, and the loop that follows prints nothing.
    if (addresses.isEmpty()) {
      System.out.println("  no address");
    }
    for (Address a : addresses) {
      List<String> lines = new ArrayList<String>();
      // getMaxAddressLineIndex is -1 when an address has no lines, so nothing is joined and the
      // line starts straight with " locality=".
      for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
        lines.add(a.getAddressLine(i));
      }
      System.out.println("  " + String.join(", ", lines)
          + (a.hasLatitude() ? " (" + a.getLatitude() + "," + a.getLongitude() + ")" : "")
          + " locality=" + a.getLocality() + " country=" + a.getCountryCode());
    }
  }

  /** The location with its extras; byte arrays are shown by their length. */
  public static String describe(Location location) {
    StringBuilder sb = new StringBuilder().append(location.getLatitude()).append(',')
        .append(location.getLongitude()).append(" acc=").append(location.getAccuracy())
        .append("m");
    Bundle extras = location.getExtras();
    if (extras != null) {
      // Keys are sorted, so the extras print in the same order on every run.
      for (String key : new java.util.TreeSet<String>(extras.keySet())) {
        Object value = extras.get(key);
        if (value instanceof byte[]) {
          value = ((byte[]) value).length + " bytes";
        } else if (value instanceof Location) {
          Location l = (Location) value;
          value = l.getLatitude() + "," + l.getLongitude();
        }
        sb.append(' ').append(key).append('=').append(value);
      }
    }
    return sb.toString();
  }
}

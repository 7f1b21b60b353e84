// Stand-in for the location server (GLS): serves the project's requests on 127.0.0.1. It takes
// what the MASF stand-in posts (a GLOC_REQUEST, gzip-compressed or plain), decodes it with the
// project's ProtoBuf tables and answers a GLOC_REPLY computed from a small data file (see
// locserver.txt): positions from the known access points and cells a request names, the device
// locations, addresses near a point or matching a name, level models, the NLP parameters.
package host;

import com.google.android.location.data.WifiUtils;
import com.google.android.location.localizer.LocalizerUtil;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;
import com.google.gmm.common.io.protocol.ProtoBufType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Each request element gets one reply element (GLOC_REPLY tag 2). A model request (tag 12) gets
 * the level selector (type 2, with its MAC to level cluster entries) or level model (type 3) of
 * that id. A geocode request (tag 4) gets the places nearest the point of GLOCATION tag 1, or
 * those holding every word of GLOCATION tag 15 (inside the GRECTANGLE when given), up to the
 * maximum asked. Devices (tags 1, 2) get a GDEVICE_LOCATION for each access point and cell named
 * (without a location when unknown) and the level clusters of the access points; with tag 10, as
 * NetworkLocator's queries have (CacheUpdater's refresh has not), also the position: the signal-
 * weighted centroid of the known access points, else of the known serving and neighbour cells.
 * Status 23 when there is nothing to answer. The reply has status 0 and always the NLP
 * parameters (tag 5), which CacheUpdater asks for with an empty request.
 */
public class LocationServer {
  private static final int OK = 0;
  private static final int NOT_FOUND = 23;
  /** Places farther than this from the point of a reverse geocode are not returned. */
  private static final double NEAR_METERS = 10000;
  /** Address part kinds, indexed by the type code GlsClient maps them from. */
  private static final List<String> PART_KINDS = Arrays.asList(null, "country", "country_code",
      "admin_area", "sub_admin_area", "locality", "sub_locality", "premises", "thoroughfare",
      "sub_thoroughfare", "postal_code");

  /** A known access point or cell, and its GDEVICE_LOCATION. */
  private static class Device {
    int latE7, lngE7, accuracy, confidence;
    ProtoBuf entry;
  }

  /** A place, its FEATURE and the lower-case text a forward geocode searches. */
  private static class Place {
    int latE7, lngE7;
    ProtoBuf feature;
    String text;
  }

  private final Map<Long, Device> aps = new HashMap<Long, Device>();
  /** By "mcc:mnc:lac:cid", as PersistentState keys its cell cache. */
  private final Map<String, Device> cells = new HashMap<String, Device>();
  private final List<Place> places = new ArrayList<Place>();
  private final Map<String, ProtoBuf> selectors = new HashMap<String, ProtoBuf>();
  private final Map<String, ProtoBuf> levelModels = new HashMap<String, ProtoBuf>();
  private final Map<Long, String> macToCluster = new LinkedHashMap<Long, String>();
  private final ProtoBuf params = msg(null);
  private HttpServer server;

  /** Reads the data file. */
  public LocationServer(File dataFile) throws IOException {
    List<String> lines = Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8);
    Object owner = null;
    for (int n = 0; n < lines.size(); n++) {
      String line = lines.get(n).trim();
      try {
        if (!line.isEmpty() && !line.startsWith("#")) {
          owner = read(line.split("\\s+"), line,
              Character.isWhitespace(lines.get(n).charAt(0)) ? owner : null);
        }
      } catch (RuntimeException e) {
        throw new IOException(dataFile + ":" + (n + 1) + ": " + e, e);
      }
    }
  }

  /** Reads a line; owner: the entry above an indented line. Returns the entry for the next. */
  private Object read(String[] fields, String line, Object owner) {
    if (owner instanceof Place) {
      Place place = (Place) owner;
      String value = line.split("\\s+", 2)[1];
      ProtoBuf address = place.feature.getProtoBuf(3);
      if (fields[0].equals("line")) {
        address.addString(1, value);
      } else if (PART_KINDS.indexOf(fields[0]) > 0) {
        address.addProtoBuf(2, msg(null, 1, value, 2, PART_KINDS.indexOf(fields[0])));
      } else {
        throw new IllegalArgumentException("unknown address part " + fields[0]);
      }
      place.text += " " + value.toLowerCase(Locale.ROOT);
    } else if (owner instanceof String && fields[0].equals("level")) {
      ProtoBuf level = msg(null, 1, fields[1]);
      for (int i = 2; i + 2 < fields.length; i += 3) {
        level.addProtoBuf(2, msg(null, 1, WifiUtils.macToLong(fields[i]),
            2, Float.parseFloat(fields[i + 1]), 3, Float.parseFloat(fields[i + 2])));
        macToCluster.put(WifiUtils.macToLong(fields[i]), (String) owner);
      }
      selectors.get(owner).addProtoBuf(1, level);
    } else if (owner instanceof ProtoBuf && fields[0].equals("ap")) {
      ((ProtoBuf) owner).addProtoBuf(2,
          msg(null, 1, WifiUtils.macToLong(fields[1]), 2, e7(fields[2]), 3, e7(fields[3])));
    } else if (owner != null) {
      throw new IllegalArgumentException("unknown line in the entry above");
    } else if (fields[0].equals("params")) {
      for (int i = 1; i <= 3; i++) {
        params.setInt(i, Integer.parseInt(fields[i]));
      }
    } else if (fields[0].equals("ap")) {
      Device ap = device(fields, 2, 3, wifiDevice(WifiUtils.macToLong(fields[1])));
      ap.entry.getProtoBuf(1).setInt(20, Integer.parseInt(fields[6]));
      ap.entry.setFloat(4, Float.parseFloat(fields[7]));
      aps.put(WifiUtils.macToLong(fields[1]), ap);
    } else if (fields[0].equals("cell")) {
      cells.put(fields[1] + ":" + fields[2] + ":" + fields[3] + ":" + fields[4],
          device(fields, 5, 2, gcell(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
              Integer.parseInt(fields[3]), Integer.parseInt(fields[4]))));
    } else if (fields[0].equals("place")) {
      Place place = new Place();
      place.latE7 = e7(fields[1]);
      place.lngE7 = e7(fields[2]);
      String name = line.split("\\s+", 4)[3];
      place.feature = msg(null, 1, name, 3, msg(null), 5, latLng(place.latE7, place.lngE7));
      place.text = name.toLowerCase(Locale.ROOT);
      places.add(place);
      return place;
    } else if (fields[0].equals("selector")) {
      selectors.put(fields[1], msg(LocserverMessageTypes.LEVEL_SELECTOR));
      return fields[1];
    } else if (fields[0].equals("model")) {
      ProtoBuf model = msg(LocserverMessageTypes.LEVEL_MODEL);
      if (fields.length > 2) {
        model.setInt(1, (int) Math.round(Double.parseDouble(fields[2]) * 1000));
      }
      levelModels.put(fields[1], model);
      return model;
    } else {
      throw new IllegalArgumentException("unknown entry " + fields[0]);
    }
    return owner;
  }

  /** Binds 127.0.0.1 (port 0: a free port) and serves; returns the port. */
  public int start(int port) throws IOException {
    server = HttpServer.create(
        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/loc/m/api", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  /** The URI to give MASF as the server URI. */
  public String uri() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/loc/m/api";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    int code = 200;
    byte[] answer;
    try {
      // MultipartZippedRequest posts gzip (magic 1f 8b), PlainRequest the bytes as they are.
      InputStream in = body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b
          ? new GZIPInputStream(new ByteArrayInputStream(body)) : new ByteArrayInputStream(body);
      answer = reply(new ProtoBuf(LocserverMessageTypes.GLOC_REQUEST).parse(in)).toByteArray();
    } catch (IOException | RuntimeException e) {
      code = 400;
      answer = ("Bad request: " + e).getBytes(StandardCharsets.UTF_8);
    }
    exchange.sendResponseHeaders(code, answer.length);
    OutputStream out = exchange.getResponseBody();
    out.write(answer);
    out.close();
  }

  private ProtoBuf reply(ProtoBuf request) {
    ProtoBuf reply = msg(LocserverMessageTypes.GLOC_REPLY, 1, OK, 5, params);
    for (int i = 0; i < request.getCount(4); i++) {
      ProtoBuf element = request.getProtoBuf(4, i);
      ProtoBuf answer = msg(null);
      int status = NOT_FOUND;
      if (element.has(12)) {
        status = model(element.getProtoBuf(12), answer);
      } else if (element.has(4)) {
        status = geocode(element.getProtoBuf(3), element.getProtoBuf(4), answer);
      } else if (element.has(1) || element.has(2)) {
        status = devices(element, answer);
      }
      answer.setInt(1, status);
      reply.addProtoBuf(2, answer);
    }
    return reply;
  }

  private int devices(ProtoBuf element, ProtoBuf answer) {
    // Sums for the centroids: weight, lat, lng, lat^2, lng^2, confidence, best accuracy.
    double[] wifiFix = {0, 0, 0, 0, 0, 0, Double.MAX_VALUE};
    double[] cellFix = wifiFix.clone();
    ProtoBuf clusters = msg(null);
    ProtoBuf wifi = element.getProtoBuf(2);
    for (int i = 0; wifi != null && i < wifi.getCount(2); i++) {
      ProtoBuf d = wifi.getProtoBuf(2, i);
      long mac = d.has(8) ? d.getLong(8) : WifiUtils.macToLong(d.getString(1));
      Device ap = aps.get(mac);
      answer.addProtoBuf(3, ap != null ? ap.entry : msg(null, 3, wifiDevice(mac)));
      // Signal in dBm: -40 weighs 60, -90 weighs 10.
      add(wifiFix, ap, d.has(9) ? Math.max(1, 100 + d.getInt(9)) : 1);
      if (macToCluster.containsKey(mac)) {
        clusters.addProtoBuf(1, msg(null, 1, mac, 2, macToCluster.get(mac)));
      }
    }
    ProtoBuf cellular = element.getProtoBuf(1);
    // 1 serving cell, 3 neighbours, 4 earlier cells (named, not used for the position).
    for (int tag : new int[] {1, 3, 4}) {
      for (int i = 0; cellular != null && i < cellular.getCount(tag); i++) {
        ProtoBuf c = cellular.getProtoBuf(tag, i);
        if (c.getInt(1) == -1 || c.getInt(2) == -1) {
          continue;
        }
        Device cell = cells.get(c.getInt(4) + ":" + c.getInt(3) + ":" + c.getInt(1) + ":"
            + c.getInt(2));
        answer.addProtoBuf(3, cell != null ? cell.entry
            : msg(null, 2, gcell(c.getInt(4), c.getInt(3), c.getInt(1), c.getInt(2))));
        // Signal in ASU (0-31): 31 weighs 32; unknown (99, or absent) weighs 1.
        int asu = c.has(5) ? c.getInt(5) : 99;
        add(cellFix, tag != 4 ? cell : null, asu >= 0 && asu <= 31 ? asu + 1 : 1);
      }
    }
    if (clusters.has(1)) {
      answer.setProtoBuf(6, clusters);
    }
    if (!element.has(10)) {
      return OK;
    }
    double[] fix = wifiFix[0] > 0 ? wifiFix : cellFix;
    if (fix[0] == 0) {
      return NOT_FOUND;
    }
    // Accuracy: the larger of the best device's and the weighted RMS distance of the devices.
    double lat = fix[1] / fix[0], lng = fix[2] / fix[0];
    double spreadLat = Math.max(0, fix[3] / fix[0] - lat * lat) / 1e14;
    double spreadLng = Math.max(0, fix[4] / fix[0] - lng * lng) / 1e14
        * Math.pow(Math.cos(Math.toRadians(lat / 1e7)), 2);
    answer.setProtoBuf(2, msg(LocserverMessageTypes.GLOCATION,
        1, latLng((int) Math.round(lat), (int) Math.round(lng)),
        3, (int) Math.round(Math.max(fix[6], Math.sqrt(spreadLat + spreadLng) * 111195)),
        4, (int) Math.round(fix[5] / fix[0])));
    return OK;
  }

  /** Adds a known device (null: nothing) of the given weight to the centroid sums. */
  private static void add(double[] fix, Device d, int w) {
    if (d != null) {
      double[] terms = {1, d.latE7, d.lngE7, (double) d.latE7 * d.latE7,
          (double) d.lngE7 * d.lngE7, d.confidence};
      for (int i = 0; i < terms.length; i++) {
        fix[i] += w * terms[i];
      }
      fix[6] = Math.min(fix[6], d.accuracy);
    }
  }

  private int geocode(ProtoBuf query, ProtoBuf geocode, ProtoBuf answer) {
    List<Place> found = new ArrayList<Place>();
    if (query != null && query.has(15)) {
      List<String> words = new ArrayList<String>(Arrays.asList(
          query.getString(15).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
      words.remove("");
      ProtoBuf box = geocode.getProtoBuf(3);
      for (Place place : places) {
        boolean match = !words.isEmpty();
        for (String word : words) {
          match &= place.text.contains(word);
        }
        ProtoBuf low = box == null ? null : box.getProtoBuf(1);
        ProtoBuf high = box == null ? null : box.getProtoBuf(2);
        if (match && (box == null || place.latE7 >= low.getInt(1) && place.latE7 <= high.getInt(1)
            && place.lngE7 >= low.getInt(2) && place.lngE7 <= high.getInt(2))) {
          found.add(place);
        }
      }
    } else if (query != null && query.has(1)) {
      final int latE7 = query.getProtoBuf(1).getInt(1);
      final int lngE7 = query.getProtoBuf(1).getInt(2);
      for (Place place : places) {
        if (meters(latE7, lngE7, place.latE7, place.lngE7) <= NEAR_METERS) {
          found.add(place);
        }
      }
      found.sort(Comparator.comparingDouble(p -> meters(latE7, lngE7, p.latE7, p.lngE7)));
    }
    if (found.isEmpty() || geocode.getInt(1) <= 0) {
      return NOT_FOUND;
    }
    ProtoBuf location = msg(LocserverMessageTypes.GLOCATION, 1, query.getProtoBuf(1));
    for (Place place : found.subList(0, Math.min(found.size(), geocode.getInt(1)))) {
      location.addProtoBuf(5, place.feature);
    }
    answer.setProtoBuf(2, location);
    return OK;
  }

  private int model(ProtoBuf request, ProtoBuf answer) {
    String id = request.getString(2);
    ProtoBuf modelReply = msg(null);
    if (request.getInt(1) == 2 && selectors.containsKey(id)) {
      for (Map.Entry<Long, String> e : macToCluster.entrySet()) {
        if (e.getValue().equals(id)) {
          modelReply.addProtoBuf(1, msg(null, 1, e.getKey(), 2, id));
        }
      }
      modelReply.setProtoBuf(2, selectors.get(id));
    } else if (request.getInt(1) == 3 && levelModels.containsKey(id)) {
      modelReply.setProtoBuf(3, levelModels.get(id));
    } else {
      return NOT_FOUND;
    }
    answer.setProtoBuf(6, modelReply);
    return OK;
  }

  /**
   * Reads position, accuracy, confidence from fields[from...]; id: GCELL (tag 2) / GWIFI_DEVICE
   * (3).
   */
  private static Device device(String[] fields, int from, int idTag, ProtoBuf id) {
    Device d = new Device();
    d.latE7 = e7(fields[from]);
    d.lngE7 = e7(fields[from + 1]);
    d.accuracy = Integer.parseInt(fields[from + 2]);
    d.confidence = Integer.parseInt(fields[from + 3]);
    d.entry = msg(null, 1, msg(LocserverMessageTypes.GLOCATION, 1, latLng(d.latE7, d.lngE7),
        3, d.accuracy, 4, d.confidence), idTag, id);
    return d;
  }

  /**
   * A message of the given type (null for the nested types no public table names; replies are
   * read by tag) with the given tag, value pairs; null values are left out.
   */
  public static ProtoBuf msg(ProtoBufType type, Object... tagsAndValues) {
    ProtoBuf msg = new ProtoBuf(type);
    for (int i = 0; i < tagsAndValues.length; i += 2) {
      int tag = (Integer) tagsAndValues[i];
      Object v = tagsAndValues[i + 1];
      if (v instanceof Integer) {
        msg.setInt(tag, (Integer) v);
      } else if (v instanceof Long) {
        msg.setLong(tag, (Long) v);
      } else if (v instanceof Float) {
        msg.setFloat(tag, (Float) v);
      } else if (v instanceof String) {
        msg.setString(tag, (String) v);
      } else if (v != null) {
        msg.setProtoBuf(tag, (ProtoBuf) v);
      }
    }
    return msg;
  }

  private static ProtoBuf latLng(int latE7, int lngE7) {
    return msg(LocserverMessageTypes.GLAT_LNG, 1, latE7, 2, lngE7);
  }

  private static ProtoBuf wifiDevice(long mac) {
    return msg(LocserverMessageTypes.GWIFI_DEVICE,
        1, WifiUtils.macToString(mac), 8, mac);
  }

  /** A GCELL with lac, cid, and mnc/mcc unless -1. */
  private static ProtoBuf gcell(int mcc, int mnc, int lac, int cid) {
    return msg(LocserverMessageTypes.GCELL, 1, lac, 2, cid, 3, mnc != -1 ? mnc : null,
        4, mcc != -1 ? mcc : null);
  }

  private static double meters(int latE7a, int lngE7a, int latE7b, int lngE7b) {
    return LocalizerUtil.fastDistanceMeters(latE7a / 1e7, lngE7a / 1e7, latE7b / 1e7,
        lngE7b / 1e7);
  }

  private static int e7(String degrees) {
    return (int) Math.round(Double.parseDouble(degrees) * 1e7);
  }
}

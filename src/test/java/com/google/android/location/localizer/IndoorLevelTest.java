/*
 * Drives ModelLocalizerV2 through ModelStateManager, fed with replies built as the server's. A
 * location reply puts access points in a level cluster; a scan then makes the manager query the
 * building's level selector, then the chosen level's model. Each model reply is fed back before
 * the scan can be located. FakeOs supplies the clock in epoch and records each model query in
 * modelQueries, so tests check both which models were asked for and how many. Expiry of cluster
 * assignments, saving and reloading the state, tied cluster votes and failed model replies are
 * covered as well.
 */
package com.google.android.location.localizer;

import static host.LocationServer.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.location.cache.ModelState;
import com.google.android.location.data.Position;
import com.google.android.location.protocol.LocserverMessageTypes;
import com.google.gmm.common.io.protocol.ProtoBuf;

import host.FakeOs;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

/**
 * ModelLocalizerV2 built as its callers would, on a ModelStateManager fed with replies
 * built like the location server's (stubs/host/locserver.txt: building gp-b43, level gp-b43-1).
 */
public class IndoorLevelTest {
  /**
   * The MACs of the building's two access points; the selector and the level models below describe
   * both.
   */
  private static final long AP1 = 0x001a2b3c4d01L;
  private static final long AP3 = 0x001a2b3c4d03L;
  /**
   * One day in milliseconds, used to move fake.epoch past the expiry of the MAC assignments.
   */
  private static final long DAY = 24 * 3600000L;

  private FakeOs fake;
  private ModelStateManager models;
  private ModelLocalizerV2 localizer;

  @Before
  public void setUp() throws IOException {
    fake = new FakeOs();
    fake.key = new SecretKeySpec(new byte[32], "AES");
    // The localizer reads models through this same manager, so replies fed to models are seen by
    // the next locate.
    models = new ModelStateManager(fake.os, ModelState.create(fake.os));
    localizer = new ModelLocalizerV2(fake.os, models);
  }

  /** A location reply naming the level cluster of each MAC (pairs of MAC, cluster id). */
  private void clusters(Object... macsAndClusters) {
    // Field 1 repeats, one entry per MAC, holding the MAC in field 1 and the cluster id in field
    // 2. The arguments must therefore come in pairs.
    ProtoBuf assignments = msg(null);
    for (int i = 0; i < macsAndClusters.length; i += 2) {
      assignments.addProtoBuf(1, msg(null, 1, macsAndClusters[i], 2, macsAndClusters[i + 1]));
    }
    // The assignments sit in field 6 of the reply's field 2 message. The reply is stamped with the
    // current fake.epoch.
    models.glsQueryResponse(msg(LocserverMessageTypes.GLOC_REPLY, 1, 0, 2,
        msg(null, 1, 0, 6, assignments)), fake.epoch);
  }

  /** A model reply (element status and model reply), handled as NetworkLocator does. */
  private void modelReply(int status, ProtoBuf modelReply) {
    // With a null modelReply, field 6 stays unset. The last test shows such a reply is asked for
    // again under status 0, but not under status 23.
    ProtoBuf element = msg(null, 1, status);
    if (modelReply != null) {
      element.setProtoBuf(6, modelReply);
    }
    models.glsModelQueryResponse(msg(LocserverMessageTypes.GLOC_REPLY, 1, 0, 2, element),
        fake.epoch);
    models.makeRequest();
  }

  /**
   * Locates a scan hearing AP1 at -41 and AP3 at -63 dBm: after the -7 dB of normalization, the
   * means of level gp-b43-1.
   */
  private WifiLocalizerInterface.WifiLocationResult locate() {
    return locate(-41, -63);
  }

  /**
   * Builds the localizer's RSSI map keyed by MAC; the other map argument is passed empty.
   */
  private WifiLocalizerInterface.WifiLocationResult locate(int ap1Rssi, int ap3Rssi) {
    Map<Long, Integer> rssi = new HashMap<Long, Integer>();
    rssi.put(AP1, ap1Rssi);
    rssi.put(AP3, ap3Rssi);
    return localizer.getEstimatedPosition(new HashMap<>(), rssi);
  }

  /** The model type and id of the i-th model query sent. */
  private String query(int i) {
    // Reads field 12 of the first field-4 entry of the i-th recorded query, which holds the model
    // type in field 1 and the id in field 2. A selector query therefore reads as "2 gp-b43" and a
    // level model query as "3 gp-b43-1".
    ProtoBuf request = fake.modelQueries.get(i).getProtoBuf(4, 0).getProtoBuf(12);
    return request.getInt(1) + " " + request.getString(2);
  }

  /** The level selector of building gp-b43, as a model reply. */
  private static ProtoBuf selector() {
    // Each level lists a mean and a deviation per access point. Level 1 hears AP1 strong and AP3
    // weak, level 2 the reverse, so a scan near one level's means picks that level.
    ProtoBuf selector = msg(LocserverMessageTypes.LEVEL_SELECTOR);
    selector.addProtoBuf(1, level("gp-b43-1", apSignal(AP1, -48, 4), apSignal(AP3, -70, 6)));
    selector.addProtoBuf(1, level("gp-b43-2", apSignal(AP1, -71, 6), apSignal(AP3, -50, 4)));
    // A model reply carries a selector in field 2 and a level model in field 3.
    return msg(null, 2, selector);
  }

  /** A level model with the positions of AP1 and AP3, as a model reply. */
  private static ProtoBuf model(int numberE3, int lat1, int lng1, int lat3, int lng3) {
    // numberE3 goes in field 1 and comes back as the position's levelNumberE3, so 1000 and 2000
    // tell the two levels apart. AP positions are in E7 degrees: 374223100 is 37.42231.
    ProtoBuf model = msg(LocserverMessageTypes.LEVEL_MODEL, 1, numberE3,
        2, msg(null, 1, AP1, 2, lat1, 3, lng1));
    model.addProtoBuf(2, msg(null, 1, AP3, 2, lat3, 3, lng3));
    return msg(null, 3, model);
  }

  private static ProtoBuf level(String id, ProtoBuf... apSignals) {
    ProtoBuf level = msg(null, 1, id);
    for (ProtoBuf apSignal : apSignals) {
      level.addProtoBuf(2, apSignal);
    }
    return level;
  }

  private static ProtoBuf apSignal(long mac, float mean, float deviation) {
    return msg(null, 1, mac, 2, mean, 3, deviation);
  }

  @Test
  public void levelAndPositionFromTheModelsTheServerSends() {
    // Both MACs vote for gp-b43, so that building is chosen. Without its selector the scan is not
    // located yet, and a type 2 query is sent.
    clusters(AP1, "gp-b43", AP3, "gp-b43");
    assertNull(locate());
    assertEquals("2 gp-b43", query(0));
    modelReply(0, selector());
    // With the selector known, the scan matches gp-b43-1, and that level's model is asked for as
    // type 3.
    assertNull(locate());
    assertEquals("3 gp-b43-1", query(1));
    modelReply(0, model(1000, 374223100, -1220842800, 374221400, -1220846800));

    WifiLocalizerInterface.WifiLocationResult result = locate();
    Position position = result.getPosition();
    assertEquals("gp-b43-1", position.levelId);
    assertEquals(1000, position.levelNumberE3);
    // The estimate must lie within 5 m of AP1's model position: 374223100 and -1220842800 in E7.
    assertTrue(position.toString(), LocalizerUtil.accurateDistanceMeters(
        position.latE7 / 1e7, position.lngE7 / 1e7, 37.42231, -122.08428) < 5);
    assertEquals(102, result.getConfidence());
    // Still two queries: locating again needed no new model.
    assertEquals(2, fake.modelQueries.size());

    // MAC assignments expire after 2 days, the models are kept a week.
    fake.epoch += 3 * DAY;
    // Three days is past the expiry of the assignments but not of the models. The scan goes
    // unlocated until the clusters come again, and is then located from the kept models with no
    // new query.
    models.discardOldCacheEntries(fake.epoch);
    assertNull(locate());
    clusters(AP1, "gp-b43", AP3, "gp-b43");
    assertEquals("gp-b43-1", locate().getPosition().levelId);
    assertEquals(2, fake.modelQueries.size());
  }

  /** The models of two levels received in one millisecond are each read back after a restart. */
  @Test
  public void modelsOfOneMillisecondKeepFilesOfTheirOwn() throws Exception {
    clusters(AP1, "gp-b43", AP3, "gp-b43");
    assertNull(locate());
    modelReply(0, selector());
    assertNull(locate());
    modelReply(0, model(1000, 374223100, -1220842800, 374221400, -1220846800));
    // A scan with the means of level gp-b43-2 asks for its model.
    assertNull(locate(-64, -43));
    assertEquals("3 gp-b43-2", query(2));
    modelReply(0, model(2000, 374225100, -1220842800, 374224400, -1220846800));
    // Both level models arrived at the same fake.epoch. The reload below checks that each is still
    // found for its own level.
    assertEquals(2000, locate(-64, -43).getPosition().levelNumberE3);

    // Saved, then loaded by a new start, as NetworkProvider does.
    models.saveState();
    // An empty task is submitted and waited on after saveState, and again after load, so what was
    // queued ahead of it on the executor has run before the next step reads the state.
    fake.os.getExecutor().submit(() -> { }).get();
    ModelState loaded = ModelState.create(fake.os);
    loaded.load();
    fake.os.getExecutor().submit(() -> { }).get();
    models = new ModelStateManager(fake.os, loaded);
    localizer = new ModelLocalizerV2(fake.os, models);
    assertEquals(1000, locate().getPosition().levelNumberE3);
    assertEquals(2000, locate(-64, -43).getPosition().levelNumberE3);
    // The count holds at three (selector, level 1, level 2): the reloaded state answered both
    // scans without a new query.
    assertEquals(3, fake.modelQueries.size());
  }

  @Test
  public void malformedRepliesAreAskedAgainAndNotFoundOnesNot() {
    // Clusters tied in votes pick no building.
    clusters(AP1, "gp-b43", AP3, "gp-x");
    // One vote each for gp-b43 and gp-x leaves no building, so no query is sent.
    assertNull(locate());
    assertEquals(0, fake.modelQueries.size());

    clusters(AP1, "gp-x", AP3, "gp-x");
    assertNull(locate());
    // Status 0 with no model: the next scan sends the same selector query again, making two
    // queries in all.
    modelReply(0, null);
    assertNull(locate());
    assertEquals(2, fake.modelQueries.size());
    assertEquals("2 gp-x", query(1));
    // Status 23 with no model: the next scan sends nothing, and the count stays at two.
    modelReply(23, null);
    assertNull(locate());
    assertEquals(2, fake.modelQueries.size());
  }
}

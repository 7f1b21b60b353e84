/*
 * Defines the message layouts for location-server requests and replies and for the NLP's own cache
 * files as ProtoBufType objects. Every type is first created empty as a static field. The static
 * block then adds each element as a code, a field number and a third argument that names the
 * nested type for message-valued fields. Because the block runs after all field initializers,
 * every type it refers to already exists, and all layouts are complete once the class has
 * initialized. Requests grow from GLOC_REQUEST, replies from GLOC_REPLY, and the cache files from
 * NLP_SEEN_DEVICES_CACHE and the two temporal caches.
 */
package com.google.android.location.protocol;

import com.google.gmm.common.io.protocol.ProtoBufType;

public class LocserverMessageTypes {

    // Nested types that only replies or other types reach; declared before the types using them.

    static final ProtoBufType ADDRESS_COMPONENT = new ProtoBufType();

    static final ProtoBufType STRUCTURED_ADDRESS = new ProtoBufType();

    static final ProtoBufType FEATURE = new ProtoBufType();

    static final ProtoBufType DEVICE_LOCATION = new ProtoBufType();

    static final ProtoBufType MAC_LEVEL_CLUSTER = new ProtoBufType();

    static final ProtoBufType AP_SIGNAL = new ProtoBufType();

    static final ProtoBufType SELECTOR_LEVEL = new ProtoBufType();

    /**
     * Public, unlike the other model types, so code outside this package can parse a level
     * selector on its own.
     */
    public static final ProtoBufType LEVEL_SELECTOR = new ProtoBufType();

    static final ProtoBufType AP_POSITION = new ProtoBufType();

    public static final ProtoBufType LEVEL_MODEL = new ProtoBufType();

    static final ProtoBufType MODEL_REPLY = new ProtoBufType();

    static final ProtoBufType GLOC_REPLY_ELEMENT = new ProtoBufType();

    /**
     * Package-private; its three fields are the ones NlpParametersState.setParameters reads by
     * number.
     */
    static final ProtoBufType NLP_PARAMETERS = new ProtoBufType();

    static final ProtoBufType SEEN_DEVICE = new ProtoBufType();

    public static final ProtoBufType GLAT_LNG = new ProtoBufType();

    public static final ProtoBufType GCELL = new ProtoBufType();

    public static final ProtoBufType GCELLULAR_PROFILE = new ProtoBufType();

    public static final ProtoBufType GCELLULAR_PLATFORM_PROFILE = new ProtoBufType();

    public static final ProtoBufType GPLATFORM_PROFILE = new ProtoBufType();

    public static final ProtoBufType GAPP_PROFILE = new ProtoBufType();

    public static final ProtoBufType GWIFI_DEVICE = new ProtoBufType();

    public static final ProtoBufType GWIFI_PROFILE = new ProtoBufType();

    public static final ProtoBufType GRECTANGLE = new ProtoBufType();

    public static final ProtoBufType GGEOCODE_REQUEST = new ProtoBufType();

    public static final ProtoBufType GLOCATION = new ProtoBufType();

    public static final ProtoBufType GSIGNAL_FINGERPRINT_MODEL_REQUEST = new ProtoBufType();

    public static final ProtoBufType GDEBUG_PROFILE = new ProtoBufType();

    public static final ProtoBufType NLP_ELEMENT_APP_DATA = new ProtoBufType();

    public static final ProtoBufType GCLIENT_CACHE_STATS = new ProtoBufType();

    public static final ProtoBufType GLOC_REQUEST_ELEMENT = new ProtoBufType();

    public static final ProtoBufType GLOC_REQUEST = new ProtoBufType();

    public static final ProtoBufType GLOC_REPLY = new ProtoBufType();

    public static final ProtoBufType NLP_SEEN_DEVICES_CACHE = new ProtoBufType();

    public static final ProtoBufType NLP_TEMPORAL_LONG_TO_STRING_ENTRY = new ProtoBufType();

    public static final ProtoBufType NLP_TEMPORAL_LONG_TO_STRING_CACHE = new ProtoBufType();

    public static final ProtoBufType NLP_TEMPORAL_STRING_TO_STRING_ENTRY = new ProtoBufType();

    public static final ProtoBufType NLP_TEMPORAL_STRING_TO_STRING_CACHE = new ProtoBufType();

    static {
        // Latitude and longitude in degrees * 1E7.
        GLAT_LNG.addElement(533, 1, null);
        // Example: a latitude of 37.4219999 degrees is stored as 374219999 and a longitude of
        // -122.084 as -1220840000; since neither can exceed 1800000000 in size, both fit a signed
        // 32-bit int.
        GLAT_LNG.addElement(533, 2, null);

        // lac, cid, mnc, mcc, signal, age, psc, positions, radio type.
        GCELL.addElement(277, 1, null);
        // The names above map in order onto fields 1 to 6 and 8 to 10; there is no field 7, so psc
        // is field 8, the positions field 9 and radio type field 10.
        GCELL.addElement(277, 2, null);
        GCELL.addElement(533, 3, Long.valueOf(-1));
        GCELL.addElement(533, 4, Long.valueOf(-1));
        GCELL.addElement(533, 5, Long.valueOf(-9999));
        GCELL.addElement(533, 6, Long.valueOf(0));
        GCELL.addElement(533, 8, null);
        GCELL.addElement(1051, 9, GLAT_LNG);
        GCELL.addElement(533, 10, null);

        // Primary cell, time, neighbors, history, and a kind marker.
        GCELLULAR_PROFILE.addElement(283, 1, GCELL);
        // The primary cell and the neighbors and history fields all reuse GCELL, so every cell in
        // a profile has one layout.
        GCELLULAR_PROFILE.addElement(275, 2, null);
        GCELLULAR_PROFILE.addElement(1051, 3, GCELL);
        GCELLULAR_PROFILE.addElement(1051, 4, GCELL);
        GCELLULAR_PROFILE.addElement(533, 5, null);

        // Radio type, carrier, home MNC, home MCC.
        GCELLULAR_PLATFORM_PROFILE.addElement(533, 1, null);
        // There is no field 3: radio type is 1, carrier 2, home MNC 4 and home MCC 5.
        GCELLULAR_PLATFORM_PROFILE.addElement(537, 2, null);
        GCELLULAR_PLATFORM_PROFILE.addElement(533, 4, null);
        GCELLULAR_PLATFORM_PROFILE.addElement(533, 5, null);

        // App version, platform build, platform key, locale, cellular platform profile.
        GPLATFORM_PROFILE.addElement(537, 1, null);
        // Field 4 is skipped here too, so locale is 5 and the cellular platform profile 6.
        GPLATFORM_PROFILE.addElement(537, 2, null);
        GPLATFORM_PROFILE.addElement(537, 3, null);
        GPLATFORM_PROFILE.addElement(537, 5, null);
        GPLATFORM_PROFILE.addElement(539, 6, GCELLULAR_PLATFORM_PROFILE);

        // Application name.
        GAPP_PROFILE.addElement(537, 1, null);

        // MAC string, MAC as a long, outlier count.
        GWIFI_DEVICE.addElement(537, 1, null);
        GWIFI_DEVICE.addElement(531, 8, null);
        GWIFI_DEVICE.addElement(533, 9, null);
        GWIFI_DEVICE.addElement(533, 10, null);

        // Time, devices, kind marker.
        GWIFI_PROFILE.addElement(531, 1, null);
        // Field 2 holds the scanned devices, each in the GWIFI_DEVICE layout above.
        GWIFI_PROFILE.addElement(1051, 2, GWIFI_DEVICE);
        GWIFI_PROFILE.addElement(533, 3, null);

        // Lower-left and upper-right corners.
        GRECTANGLE.addElement(539, 1, GLAT_LNG);
        GRECTANGLE.addElement(539, 2, GLAT_LNG);

        // Max results, bounding box.
        GGEOCODE_REQUEST.addElement(533, 1, null);
        // There is no field 2; the bounding box is field 3, a GRECTANGLE whose two corners are
        // GLAT_LNG points.
        GGEOCODE_REQUEST.addElement(539, 3, GRECTANGLE);

        // Component name and type (1 country ... 10 postal code).
        ADDRESS_COMPONENT.addElement(537, 1, null);
        // Example: a postal code component carries type 10, a country type 1.
        ADDRESS_COMPONENT.addElement(533, 2, null);

        // Address lines, components.
        STRUCTURED_ADDRESS.addElement(1049, 1, null);
        STRUCTURED_ADDRESS.addElement(1051, 2, ADDRESS_COMPONENT);

        // Name, structured address, position.
        FEATURE.addElement(537, 1, null);
        FEATURE.addElement(539, 3, STRUCTURED_ADDRESS);
        FEATURE.addElement(539, 5, GLAT_LNG);

        // Position, accuracy (m), confidence, features, timestamp, provider, query text,
        // wifi accuracy (m).
        GLOCATION.addElement(539, 1, GLAT_LNG);
        // The names above follow fields 1, 3, 4, 5, 6, 8, 15 and 20 in order, so query text is 15
        // and wifi accuracy 20.
        GLOCATION.addElement(533, 3, null);
        GLOCATION.addElement(533, 4, null);
        // Features reuse FEATURE, which nests STRUCTURED_ADDRESS and its components, so a location
        // can carry a full address.
        GLOCATION.addElement(1051, 5, FEATURE);
        GLOCATION.addElement(531, 6, null);
        GLOCATION.addElement(533, 8, null);
        GLOCATION.addElement(537, 15, null);
        GLOCATION.addElement(533, 20, null);

        // Model type (2 level selector, 3 level), model id.
        GSIGNAL_FINGERPRINT_MODEL_REQUEST.addElement(533, 1, null);
        // Example: requesting a level model sends type 3 in field 1 and the model id in field 2.
        GSIGNAL_FINGERPRINT_MODEL_REQUEST.addElement(537, 2, null);

        // Device restart, account names, and field 6.
        GDEBUG_PROFILE.addElement(536, 4, null);
        GDEBUG_PROFILE.addElement(1049, 5, null);
        GDEBUG_PROFILE.addElement(536, 6, null);

        // Event-log text, location source.
        NLP_ELEMENT_APP_DATA.addElement(537, 5, null);
        NLP_ELEMENT_APP_DATA.addElement(533, 6, null);

        // Capacity, size, capacity evictions, expiration evictions, insertions, lookups, hits.
        GCLIENT_CACHE_STATS.addElement(533, 1, null);
        // The seven counters take fields 1 to 7 in the order listed above, so lookups are 6 and
        // hits 7.
        GCLIENT_CACHE_STATS.addElement(533, 2, null);
        GCLIENT_CACHE_STATS.addElement(533, 3, null);
        GCLIENT_CACHE_STATS.addElement(533, 4, null);
        GCLIENT_CACHE_STATS.addElement(533, 5, null);
        GCLIENT_CACHE_STATS.addElement(533, 6, null);
        GCLIENT_CACHE_STATS.addElement(533, 7, null);

        // One element can carry cellular, wifi, location, geocode and model requests together,
        // with the debug profile under field 99.
        GLOC_REQUEST_ELEMENT.addElement(539, 1, GCELLULAR_PROFILE);
        GLOC_REQUEST_ELEMENT.addElement(539, 2, GWIFI_PROFILE);
        GLOC_REQUEST_ELEMENT.addElement(539, 3, GLOCATION);
        GLOC_REQUEST_ELEMENT.addElement(539, 4, GGEOCODE_REQUEST);
        GLOC_REQUEST_ELEMENT.addElement(1045, 6, null);
        // Serialized NLP_ELEMENT_APP_DATA.
        GLOC_REQUEST_ELEMENT.addElement(1052, 7, null);
        // Field 7 passes null rather than NLP_ELEMENT_APP_DATA, so nothing links the two: writers
        // serialize that type themselves and readers parse the bytes with it.
        GLOC_REQUEST_ELEMENT.addElement(533, 10, null);
        GLOC_REQUEST_ELEMENT.addElement(539, 12, GSIGNAL_FINGERPRINT_MODEL_REQUEST);
        GLOC_REQUEST_ELEMENT.addElement(539, 99, GDEBUG_PROFILE);

        // The root of a request: platform and app profiles under 1 and 2, request elements under 4
        // and cache statistics under 9.
        GLOC_REQUEST.addElement(539, 1, GPLATFORM_PROFILE);
        GLOC_REQUEST.addElement(539, 2, GAPP_PROFILE);
        GLOC_REQUEST.addElement(1051, 4, GLOC_REQUEST_ELEMENT);
        GLOC_REQUEST.addElement(1051, 9, GCLIENT_CACHE_STATS);

        // Location, cell, wifi device, collection probability.
        DEVICE_LOCATION.addElement(539, 1, GLOCATION);
        // Reuses GLOCATION, GCELL and GWIFI_DEVICE, so a reply can tie a location to a cell or a
        // wifi device in the request layouts; GlocationMessageTypes exposes this type publicly.
        DEVICE_LOCATION.addElement(539, 2, GCELL);
        DEVICE_LOCATION.addElement(539, 3, GWIFI_DEVICE);
        DEVICE_LOCATION.addElement(530, 4, null);

        // MAC to level cluster, level selector and level model, as MacToLevelClusterFactory,
        // LevelSelectorFactory and LevelModelFactory read them.
        MAC_LEVEL_CLUSTER.addElement(531, 1, null);
        // The nesting runs AP_SIGNAL inside SELECTOR_LEVEL inside LEVEL_SELECTOR, and AP_POSITION
        // inside LEVEL_MODEL; MODEL_REPLY gathers the cluster entries, one selector and one model.
        MAC_LEVEL_CLUSTER.addElement(537, 2, null);
        AP_SIGNAL.addElement(531, 1, null);
        AP_SIGNAL.addElement(530, 2, null);
        AP_SIGNAL.addElement(530, 3, null);
        SELECTOR_LEVEL.addElement(537, 1, null);
        SELECTOR_LEVEL.addElement(1051, 2, AP_SIGNAL);
        LEVEL_SELECTOR.addElement(1051, 1, SELECTOR_LEVEL);
        AP_POSITION.addElement(531, 1, null);
        AP_POSITION.addElement(533, 2, null);
        AP_POSITION.addElement(533, 3, null);
        LEVEL_MODEL.addElement(533, 1, null);
        LEVEL_MODEL.addElement(1051, 2, AP_POSITION);
        MODEL_REPLY.addElement(1051, 1, MAC_LEVEL_CLUSTER);
        MODEL_REPLY.addElement(539, 2, LEVEL_SELECTOR);
        MODEL_REPLY.addElement(539, 3, LEVEL_MODEL);

        // Status (0 ok, 23 not found), location, device locations, model reply.
        GLOC_REPLY_ELEMENT.addElement(533, 1, null);
        // Example: status 23 in field 1 marks an element whose lookup found nothing.
        GLOC_REPLY_ELEMENT.addElement(539, 2, GLOCATION);
        GLOC_REPLY_ELEMENT.addElement(1051, 3, DEVICE_LOCATION);
        GLOC_REPLY_ELEMENT.addElement(539, 6, MODEL_REPLY);

        // Wifi database version, cell database version, max cache refill entries.
        NLP_PARAMETERS.addElement(533, 1, null);
        NLP_PARAMETERS.addElement(533, 2, null);
        NLP_PARAMETERS.addElement(533, 3, null);

        // Status, reply elements, platform key, NLP parameters.
        GLOC_REPLY.addElement(533, 1, null);
        // There is no field 4; the NLP parameters sit in field 5 and the reply elements in field
        // 2.
        GLOC_REPLY.addElement(1051, 2, GLOC_REPLY_ELEMENT);
        GLOC_REPLY.addElement(537, 3, null);
        GLOC_REPLY.addElement(539, 5, NLP_PARAMETERS);

        // Key, reading day, last-seen day, collection probability, database version.
        SEEN_DEVICE.addElement(531, 1, null);
        // Key is field 1, reading day 2, last-seen day 3, collection probability 4 and database
        // version 5.
        SEEN_DEVICE.addElement(533, 2, null);
        SEEN_DEVICE.addElement(533, 3, null);
        SEEN_DEVICE.addElement(530, 4, null);
        SEEN_DEVICE.addElement(533, 5, null);

        // Boot time, last refresh, devices, last refresh succeeded.
        NLP_SEEN_DEVICES_CACHE.addElement(531, 1, null);
        // The cache file's root: boot time and last refresh time, then the seen devices under
        // field 3 and the last refresh's outcome under 4.
        NLP_SEEN_DEVICES_CACHE.addElement(531, 2, null);
        NLP_SEEN_DEVICES_CACHE.addElement(1051, 3, SEEN_DEVICE);
        NLP_SEEN_DEVICES_CACHE.addElement(536, 4, null);

        // Key, value, creation time, last-used time.
        NLP_TEMPORAL_LONG_TO_STRING_ENTRY.addElement(531, 1, null);
        // Each entry keeps both its creation time and last-used time, fields 3 and 4.
        NLP_TEMPORAL_LONG_TO_STRING_ENTRY.addElement(537, 2, null);
        NLP_TEMPORAL_LONG_TO_STRING_ENTRY.addElement(531, 3, null);
        NLP_TEMPORAL_LONG_TO_STRING_ENTRY.addElement(531, 4, null);

        NLP_TEMPORAL_LONG_TO_STRING_CACHE.addElement(1051, 1, NLP_TEMPORAL_LONG_TO_STRING_ENTRY);

        NLP_TEMPORAL_STRING_TO_STRING_ENTRY.addElement(537, 1, null);
        // Same layout as the long-keyed entry except the key, field 1, is declared with the same
        // code as the value.
        NLP_TEMPORAL_STRING_TO_STRING_ENTRY.addElement(537, 2, null);
        NLP_TEMPORAL_STRING_TO_STRING_ENTRY.addElement(531, 3, null);
        NLP_TEMPORAL_STRING_TO_STRING_ENTRY.addElement(531, 4, null);

        NLP_TEMPORAL_STRING_TO_STRING_CACHE.addElement(1051, 1, NLP_TEMPORAL_STRING_TO_STRING_ENTRY);
    }

}

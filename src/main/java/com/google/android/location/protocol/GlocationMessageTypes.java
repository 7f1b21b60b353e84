/*
 * Publishes the package-private device-location type under a public name; it is the same object,
 * so it carries every element added in LocserverMessageTypes.
 */
package com.google.android.location.protocol;

import com.google.gmm.common.io.protocol.ProtoBufType;

public class GlocationMessageTypes {

    // The device-location element of location replies (location, cell, wifi device, collection
    // probability). The table lives in LocserverMessageTypes, which never refers back here, so
    // initialization has no cycle.
    public static final ProtoBufType GDEVICE_LOCATION = LocserverMessageTypes.DEVICE_LOCATION;

}

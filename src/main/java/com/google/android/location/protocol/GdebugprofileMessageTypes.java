/*
 * Defines the GDEBUG_PROFILE schema with four elements: element 2 defaults to ProtoBuf.TRUE,
 * element 4 to ProtoBuf.FALSE, and element 3 nests GlocationMessageTypes.GDEVICE_LOCATION, so
 * loading this class also initializes that one.
 */
package com.google.android.location.protocol;

import com.google.gmm.common.io.protocol.ProtoBuf;
import com.google.gmm.common.io.protocol.ProtoBufType;

public class GdebugprofileMessageTypes {

    public static final ProtoBufType GDEBUG_PROFILE = new ProtoBufType();

    static {
        GDEBUG_PROFILE.addElement(533, 1, null);
        GDEBUG_PROFILE.addElement(536, 2, ProtoBuf.TRUE);
        GDEBUG_PROFILE.addElement(1051, 3,
                GlocationMessageTypes.GDEVICE_LOCATION);
        GDEBUG_PROFILE.addElement(536, 4, ProtoBuf.FALSE);

    }

}

/*
 * Defines two message schemas in a static block: GCELL, with eight elements, and
 * GCELLULAR_PROFILE, whose first, third and fourth elements nest GCELL. Each addElement call
 * passes a code, an element number and a default value, with null where no default is given.
 */
package com.google.android.location.protocol;

import com.google.gmm.common.io.protocol.ProtoBufType;

public class GcellularMessageTypes {

    public static final ProtoBufType GCELL = new ProtoBufType();

    public static final ProtoBufType GCELLULAR_PROFILE = new ProtoBufType();

    static {
        GCELL.addElement(
                277,
                1,
                null);

        GCELL.addElement(277, 2, null);

        GCELL.addElement(533, 3, Long.valueOf(-1));

        GCELL.addElement(533, 4, Long.valueOf(-1));

        GCELL.addElement(533, 5, Long.valueOf(-9999));

        GCELL.addElement(533, 6, Long.valueOf(0));

        GCELL.addElement(533, 7, Long.valueOf(-1));

        GCELL.addElement(533, 8, null);

        // Passing the GCELL object links the nested schema; the same instance is reused for
        // elements 3 and 4.
        GCELLULAR_PROFILE.addElement(283, 1, GCELL);

        GCELLULAR_PROFILE.addElement(275, 2, null);

        GCELLULAR_PROFILE.addElement(1051, 3, GCELL);

        GCELLULAR_PROFILE.addElement(1051, 4, GCELL);

        GCELLULAR_PROFILE.addElement(533, 5, null);
    }

}

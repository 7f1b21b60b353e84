package com.google.android.location;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int agree=0x7f020003;
        public static final int app_label=0x7f020000;
        public static final int disagree=0x7f020004;
        public static final int location_warning_message=0x7f020002;
        public static final int location_warning_title=0x7f020001;
    }
}

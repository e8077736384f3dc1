package com.sonyericsson.socialengine.plugins.picasa;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int application_icon=0x7f020000;
        public static final int plugin_icon=0x7f020001;
        public static final int plugin_large_icon=0x7f020002;
        public static final int plugin_medium_icon=0x7f020003;
    }
    public static final class string {
        public static final int app_name_txt=0x7f040000;
        public static final int application_name=0x7f040001;
        public static final int plugin_display_name=0x7f040002;
        public static final int sync_adapter_name=0x7f040003;
    }
    public static final class xml {
        public static final int plugin_capabilitites=0x7f030000;
    }
}

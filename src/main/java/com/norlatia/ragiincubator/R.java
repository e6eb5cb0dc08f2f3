package com.norlatia.ragiincubator;

/** Auto-generated resource identifiers. */
public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int nexora_icon = 0x7f010000;
    }
}

package org.ixvarex.netedit;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        public static int ic_maskable = 2131558403;
    }

    public static final class style {
        private style() {}
        public static int Theme_NetEdit = 2131755636;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class color {
        private color() {}
        public static int primary = 2131034866;
        public static int primary_variant = 2131034875;
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int ic_launcher_background = 2131034209;
    }
}

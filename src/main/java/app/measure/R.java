package app.measure;

/** Resource ids used by the app. */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int about_tagline = 0x7f0c001b;
        public static int app_name = 0x7f0c001d;
        public static int contact_email = 0x7f0c0025;
        public static int ok = 0x7f0c0026;
        public static int set_update_note = 0x7f0c0028;
        public static int set_update_title = 0x7f0c0029;
        public static int terms = 0x7f0c002b;
    }

    public static final class color {
        private color() {}
        public static int ic_bg = 0x7f040034;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_dot = 0x7f060064;
        public static int ic_fg = 0x7f060065;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0b0000;
    }
}

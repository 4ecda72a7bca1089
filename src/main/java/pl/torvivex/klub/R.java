package pl.torvivex.klub;

public final class R {
    private R() {}

    public static final class drawable {
        public static int club_logo = 0x7f040000;
        public static int ic_launcher = 0x7f040016;
        public static int ic_notification = 0x7f040017;
        public static int launcher_foreground = 0x7f040018;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int BaseAppTheme = 0x7f0b0001;

        private style() {}
    }
}

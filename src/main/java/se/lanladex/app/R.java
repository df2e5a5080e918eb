package se.lanladex.app;

public final class R {
    private R() {}

    public static final class font {
        private font() {}

        public static int ibm_plex_mono_medium = 0x7f050000;
        public static int ibm_plex_mono_semibold = 0x7f050001;
        public static int ibm_plex_sans_bold = 0x7f050002;
        public static int ibm_plex_sans_medium = 0x7f050003;
        public static int ibm_plex_sans_regular = 0x7f050004;
        public static int ibm_plex_sans_semibold = 0x7f050005;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f02000f;
    }
}

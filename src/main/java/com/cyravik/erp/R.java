package com.cyravik.erp;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050077;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_cyravik = 0x7f0700c5;
        public static int launch_background = 0x7f0700c7;
    }

    public static final class id {
        private id() {}

        public static int reader_second_display_nav = 0x7f0901d1;
        public static int s90CompactSecondDisplayReaderFragment = 0x7f0901e8;
        public static int secondDisplayReaderFragment = 0x7f09020f;
        public static int secondDisplaySplashFragment = 0x7f090210;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class navigation {
        private navigation() {}

        public static int reader_second_display_nav = 0x7f0f0000;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f13011e;
        public static int NormalTheme = 0x7f130138;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f150001;
    }
}

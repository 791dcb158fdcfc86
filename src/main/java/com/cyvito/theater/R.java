package com.cyvito.theater;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 0x7f010000;
        public static int app_bg = 0x7f010001;
        public static int marysia_icon_background = 0x7f010002;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f020000;
        public static int marysia_foreground = 0x7f020001;
        public static int marysia_launcher = 0x7f020002;
        public static int start_marysia = 0x7f020003;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f030000;

        private style() {
        }
    }
}

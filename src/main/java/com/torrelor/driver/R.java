package com.torrelor.driver;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f060002;
        private string() {}
    }

    public static final class drawable {
        public static int ic_driver_notification = 0x7f020004;
        public static int torrelor_launcher_foreground = 0x7f020000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_driver_app = 0x7f050000;
        private mipmap() {}
    }

    public static final class color {
        public static int driver_icon_background = 0x7f010000;
        private color() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f070000;
        private style() {}
    }
}

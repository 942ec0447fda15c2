package com.belvonor.game;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f060044;
        public static int launch_ink = 0x7f060045;
        public static int launch_splash = 0x7f060046;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f080077;
        public static int ic_launcher_foreground = 0x7f080078;
        public static int splash = 0x7f08008a;
        public static int splash_icon = 0x7f08008b;
        public static int splash_studio = 0x7f08008c;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0c001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_art = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int custom_url_scheme = 0x7f0e0039;
        public static int package_name = 0x7f0e0046;
        public static int title_activity_main = 0x7f0e0049;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
        private style() {}
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        private xml() {}
    }
}

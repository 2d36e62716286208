package com.renmerex.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class xml {
        public static int config = 2131886080;

        public static int file_paths = 2131886081;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 2131755016;

        public static int AppTheme_NoActionBar = 2131755017;

        public static int AppTheme_NoActionBarLaunch = 2131755018;

        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034216;

        public static int appBackground = 2131034141;

        private color() {}
    }

    public static final class string {
        public static int title_activity_main = 2131689629;

        public static int package_name = 2131689602;

        public static int custom_url_scheme = 2131689517;

        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_round = 2131492866;

        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165296;

        public static int ic_launcher_background = 2131165295;

        public static int ic_notification = 2131165304;

        public static int splash = 2131165348;

        private drawable() {}
    }
}

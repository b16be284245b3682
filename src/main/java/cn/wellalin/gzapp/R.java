package cn.wellalin.gzapp;

public final class R {
    private R() {
    }

    public static final class array {
        public static int bundled_libs = 2130903040;
        public static int load_local_libs = 2130903041;
        public static int qt_libs = 2130903042;

        private array() {
        }
    }

    public static final class color {
        public static int bgcolor = 2131099681;
        public static int black = 2131099682;
        public static int colorAccent = 2131099693;
        public static int colorNavigation = 2131099694;
        public static int colorPrimary = 2131099695;
        public static int colorPrimaryDark = 2131099696;
        public static int purple_200 = 2131099772;
        public static int purple_500 = 2131099773;
        public static int purple_700 = 2131099774;
        public static int statusBarColor = 2131099789;
        public static int teal_200 = 2131099796;
        public static int teal_700 = 2131099797;
        public static int white = 2131099829;

        private color() {
        }
    }

    public static final class dimen {
        public static int choose_image_grid_expected_size = 2131165265;
        public static int choose_image_item_margin_horizontal = 2131165266;
        public static int choose_image_item_margin_vertical = 2131165267;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int button = 2131230807;
        public static int placeholder = 2131230827;
        public static int splash = 2131230910;

        private drawable() {
        }
    }

    public static final class id {
        public static int baseDataCheckBox = 2131296352;
        public static int clearDataButton = 2131296371;
        public static int closeButton = 2131296372;
        public static int contentWrapper = 2131296378;
        public static int headerLayout = 2131296444;
        public static int refreshButton = 2131296557;
        public static int rootViewLayout = 2131296566;
        public static int titleTextView = 2131296667;
        public static int toastTextView = 2131296673;
        public static int webview = 2131296724;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_web_view_activity = 2131492892;
        public static int manage_space_activity = 2131492937;
        public static int qt_wrapper_activity = 2131492924;
        public static int toast_layout = 2131492936;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int bundle_local_qt_libs = 2131755037;
        public static int fatal_error_msg = 2131755047;
        public static int import_backup = 2131755048;
        public static int import_tone = 2131755049;
        public static int static_init_classes = 2131755154;
        public static int system_libs_prefix = 2131755156;
        public static int use_local_qt_libs = 2131755167;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MainTheme = 2131820820;
        public static int Theme_WebViewTheme = 2131820821;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951616;
        public static int qtprovider_paths = 2131951618;

        private xml() {
        }
    }
}

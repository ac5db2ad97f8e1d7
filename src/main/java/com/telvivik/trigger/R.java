package com.telvivik.trigger;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 2131099702;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131230822;
        public static int ic_launcher_monochrome = 2131230823;
        public static int ic_notification = 2131230824;
        public static int ic_refresh = 2131230825;
        public static int ic_terminal = 2131230826;
        public static int widget_bg = 2131230842;
        public static int widget_btn_amber = 2131230843;
        public static int widget_btn_green = 2131230844;
        public static int widget_btn_red = 2131230845;
        public static int widget_btn_refresh_bg = 2131230846;
        public static int widget_chip_checking = 2131230847;
        public static int widget_chip_offline = 2131230848;
        public static int widget_chip_online = 2131230849;
        public static int widget_dot_gray = 2131230850;
        public static int widget_dot_green = 2131230851;
        public static int widget_dot_red = 2131230852;
        public static int widget_ic_refresh = 2131230853;
        public static int widget_ic_terminal = 2131230854;
        public static int widget_icon_badge = 2131230855;
    }

    public static final class id {
        private id() {
        }

        public static int widget_app_icon_badge = 2131296445;
        public static int widget_btn_power_off = 2131296446;
        public static int widget_btn_power_on = 2131296447;
        public static int widget_btn_reboot = 2131296448;
        public static int widget_btn_refresh = 2131296449;
        public static int widget_device_name = 2131296450;
        public static int widget_footer_text = 2131296451;
        public static int widget_header_info = 2131296452;
        public static int widget_node_name = 2131296453;
        public static int widget_root = 2131296454;
        public static int widget_status_chip = 2131296455;
        public static int widget_status_dot = 2131296456;
        public static int widget_status_text = 2131296457;
    }

    public static final class layout {
        private layout() {
        }

        public static int widget_server_control = 2131492906;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131623964;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_TelviVik = 2131689741;
        public static int Theme_WidgetAuth = 2131689742;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131820544;
        public static int server_widget_info = 2131820545;
    }
}

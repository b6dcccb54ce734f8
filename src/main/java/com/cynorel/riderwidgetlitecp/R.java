package com.cynorel.riderwidgetlitecp;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502da;
        public static int purple_500 = 0x7f0502db;
        public static int purple_700 = 0x7f0502dc;
        public static int teal_200 = 0x7f0502e9;
        public static int teal_700 = 0x7f0502ea;
        public static int white = 0x7f0502ed;
    }
    public static final class drawable {
        private drawable() {}
        public static int cell_today_bg = 0x7f070081;
        public static int cell_today_bg_light = 0x7f070082;
        public static int cell_week_bg = 0x7f070083;
        public static int cell_week_bg_light = 0x7f070084;
        public static int input_bg = 0x7f07009c;
        public static int progress_bar_peak = 0x7f0700e6;
        public static int progress_bar_teal = 0x7f0700e7;
        public static int rank_circle_bg = 0x7f0700e8;
        public static int rank_circle_bg_light = 0x7f0700e9;
        public static int setting_btn_bg = 0x7f0700ea;
        public static int setting_btn_bg_light = 0x7f0700eb;
        public static int time_badge_bg = 0x7f0700ed;
        public static int top5_card_bg = 0x7f0700f0;
        public static int top5_card_bg_light = 0x7f0700f1;
        public static int widget_bg = 0x7f0700f2;
        public static int widget_bg_light = 0x7f0700f3;
    }
    public static final class id {
        private id() {}
        public static int btn_logout = 0x7f080058;
        public static int btn_save = 0x7f080059;
        public static int btn_setting = 0x7f08005a;
        public static int et_password = 0x7f08009f;
        public static int et_rider_id = 0x7f0800a0;
        public static int pb_current_peak = 0x7f08013d;
        public static int row_current_peak = 0x7f080150;
        public static int row_realtime_performance = 0x7f080152;
        public static int tv_acceptance_rate = 0x7f0801ba;
        public static int tv_acceptance_rate_label = 0x7f0801bb;
        public static int tv_active_riders = 0x7f0801bc;
        public static int tv_current_peak_done_target = 0x7f0801bd;
        public static int tv_current_peak_name = 0x7f0801be;
        public static int tv_realtime_done_assigned = 0x7f0801bf;
        public static int tv_realtime_performance_pct = 0x7f0801c0;
        public static int tv_status = 0x7f0801c1;
        public static int tv_today_cancel = 0x7f0801c2;
        public static int tv_today_done = 0x7f0801c3;
        public static int tv_today_progress_label = 0x7f0801c4;
        public static int tv_today_rate = 0x7f0801c5;
        public static int tv_total_calls = 0x7f0801c6;
        public static int tv_updated = 0x7f0801c7;
        public static int tv_week_cancel = 0x7f0801c8;
        public static int tv_week_done = 0x7f0801c9;
        public static int tv_week_rate = 0x7f0801ca;
        public static int widget_root = 0x7f0801d8;
    }
    public static final class layout {
        private layout() {}
        public static int activity_setting = 0x7f0b001c;
        public static int widget_layout = 0x7f0b006c;
        public static int widget_layout_compact = 0x7f0b006d;
        public static int widget_layout_light = 0x7f0b006e;
        public static int widget_layout_light_compact = 0x7f0b006f;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_bg = 0x7f0d0001;
        public static int ic_launcher_fg = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
    }
    public static final class style {
        private style() {}
        public static int Theme_MovingRiderWidget = 0x7f100271;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int network_security_config = 0x7f120002;
        public static int widget_info = 0x7f120003;
    }
}

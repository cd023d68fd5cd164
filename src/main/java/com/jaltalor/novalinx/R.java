package com.jaltalor.novalinx;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2130837504;
        public static int bg = 2130837507;
        public static int ic_bg = 2130837514;
        public static int page_bg = 2130837517;
        public static int pill = 2130837518;
        public static int pill_inner = 2130837519;
        public static int pill_stroke = 2130837520;
        public static int text_dim = 2130837521;
    }

    public static final class drawable {
        private drawable() {}
        public static int card_bg = 2130968576;
        public static int ic_alarm = 2130968579;
        public static int ic_apps = 2130968580;
        public static int ic_arrow_up = 2130968581;
        public static int ic_call = 2130968582;
        public static int ic_camera = 2130968589;
        public static int ic_chev_down = 2130968590;
        public static int ic_close = 2130968591;
        public static int ic_copy = 2130968592;
        public static int ic_doc_spark = 2130968593;
        public static int ic_dots4 = 2130968594;
        public static int ic_expand = 2130968595;
        public static int ic_flash = 2130968596;
        public static int ic_gift = 2130968597;
        public static int ic_globe = 2130968598;
        public static int ic_hexagon = 2130968599;
        public static int ic_history = 2130968600;
        public static int ic_image = 2130968601;
        public static int ic_keyboard = 2130968602;
        public static int ic_message = 2130968603;
        public static int ic_mic = 2130968604;
        public static int ic_moon_spark = 2130968605;
        public static int ic_open_full = 2130968606;
        public static int ic_plane = 2130968607;
        public static int ic_plus = 2130968608;
        public static int ic_regen = 2130968609;
        public static int ic_selfie = 2130968610;
        public static int ic_send = 2130968611;
        public static int ic_sparkle = 2130968612;
        public static int ic_speaker = 2130968613;
        public static int ic_spectrum = 2130968614;
        public static int ic_stat_nova = 2130968615;
        public static int ic_thumb_down = 2130968616;
        public static int ic_thumb_up = 2130968617;
        public static int ic_voice_wave = 2130968618;
        public static int nova_n = 2130968633;
        public static int pill_bg = 2130968634;
        public static int pill_inner = 2130968635;
        public static int splash_blank = 2130968636;
        public static int splash_icon = 2130968637;
        public static int voice_circle = 2130968638;
        public static int widget_preview = 2130968639;
        public static int widget_voice_preview = 2130968640;
    }

    public static final class id {
        private id() {}
        public static int btn_ask = 2131034157;
        public static int btn_assist = 2131034158;
        public static int btn_voice = 2131034159;
        public static int root = 2131034177;
        public static int w_empty = 2131034197;
        public static int w_next = 2131034198;
        public static int w_r1 = 2131034199;
        public static int w_r2 = 2131034200;
        public static int w_r3 = 2131034201;
        public static int w_root = 2131034202;
        public static int w_weather = 2131034203;
    }

    public static final class layout {
        private layout() {}
        public static int widget_briefing = 2131165196;
        public static int widget_pill = 2131165197;
        public static int widget_reminders = 2131165198;
        public static int widget_voice = 2131165199;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class raw {
        private raw() {}
        public static int chime = 2131296256;
        public static int chime2 = 2131296257;
    }

    public static final class string {
        private string() {}
        public static int admin_desc = 2131361792;
        public static int app_name = 2131361794;
        public static int ask_nova = 2131361795;
        public static int widget_briefing_desc = 2131361808;
        public static int widget_desc = 2131361809;
        public static int widget_reminders_desc = 2131361810;
        public static int widget_voice_desc = 2131361811;
    }

    public static final class style {
        private style() {}
        public static int Theme_Nova = 2131427340;
        public static int Theme_Nova_Assist = 2131427341;
        public static int Theme_Nova_Splash = 2131427342;
        public static int WidgetRow = 2131427348;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131558400;
        public static int nova_admin = 2131558402;
        public static int nova_assist = 2131558403;
        public static int nova_briefing_widget_info = 2131558404;
        public static int nova_recognizer = 2131558405;
        public static int nova_reminders_widget_info = 2131558406;
        public static int nova_voice_widget_info = 2131558407;
        public static int nova_widget_info = 2131558408;
    }
}

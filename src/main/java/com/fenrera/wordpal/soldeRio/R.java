package com.fenrera.wordpal.soldeRio;

/**
 * Resource ids referenced by the notification layouts.
 */
public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int small_layout = 2131558861;
        public static int small_cta = 2131558860;
        public static int small_no_cta = 2131558862;
        public static int large_cta = 2131558682;
        public static int large_no_cta = 2131558683;
        public static int letter_tile_display_letter = 2131558684;
        public static int letter_tile_display_letter_large = 2131558685;
        public static int dlr_large = 2131558639;
        public static int tile_rack = 2131558881;
        public static int profile_pic = 2131558853;
    }

    public static final class drawable {
        private drawable() {}
        public static int dlr_with_logo = 2131231173;
        public static int button_orange_bg = 2131231113;
        public static int tile_score = 2131231705;
        public static int layout_rounder_purple = 2131231452;
        public static int layout_rounder_lightblue = 2131231451;
        public static int notif_sword_big = 2131231663;
        public static int icon_notif = 2131231436;
        public static int dlr_daily = 2131231171;
        public static int notif_bg = 2131231653;
        public static int notif_tile = 2131231665;
        public static int word_wars_logo = 2131231814;
        public static int layout_rounder_bg = 2131231450;
        public static int chat_notif_bubble = 2131231117;
        public static int wotd_icon = 2131231815;
        public static int button_orange_v1 = 2131231114;
        public static int button_blue_bg = 2131231111;
        public static int word_wars_badge = 2131231813;
        public static int gift_box = 2131231359;
        public static int circle = 2131231118;
    }

    public static final class id {
        private id() {}
        public static int text = 2131363127;
        public static int tile_text = 2131363151;
        public static int tile_rack_container = 2131363149;
        public static int tile_rack_alt_text = 2131363148;
        public static int image = 2131362399;
        public static int bottom_aligned_image = 2131362035;
        public static int chat_bubble = 2131362072;
        public static int chat_text = 2131362075;
        public static int score_text = 2131363027;
        public static int left_image = 2131362638;
        public static int image_notif = 2131362402;
        public static int logo = 2131362653;
        public static int score = 2131363026;
        public static int title_logo = 2131363157;
        public static int picture = 2131362980;
        public static int bg = 2131361981;
        public static int footer_msg = 2131362265;
        public static int header_bg = 2131362283;
        public static int header_msg = 2131362285;
        public static int header = 2131362282;
        public static int notif_subtitle_text = 2131362944;
        public static int word_reveal_image = 2131363286;
        public static int notif_title_text = 2131362947;
        public static int notif_letter_tile_holder_bottom = 2131362940;
        public static int relative_layout = 2131363002;
        public static int word_wars_logo = 2131363287;
        public static int notif_root_bg = 2131362943;
        public static int footer_desc_text = 2131362264;
        public static int imageView = 2131362400;
        public static int notif_letter_tile_holder = 2131362939;
        public static int notif_action = 2131362936;
    }

    public static final class color {
        private color() {}
        public static int large_notif_color = 2131099863;
        public static int background4 = 2131099713;
        public static int tile_text_color = 2131100433;
        public static int black = 2131099719;
        public static int profile_pic_outer = 2131100415;
        public static int profile_pic_inner = 2131100414;
        public static int white = 2131100455;
    }
}

package com.fenrera.wordpal.androidResources;

public final class R
{
    private R()
    {
    }

    public static final class array
    {
        private array()
        {
        }

        public static int CountryCodes = 2130903040;
    }

    public static final class color
    {
        private color()
        {
        }

        public static int background = 2131099712;
        public static int black = 2131099719;
        public static int black_trans = 2131099720;
        public static int blue_tile = 2131099722;
        public static int gameBg = 2131099828;
        public static int game_pending_blue = 2131099829;
        public static int green = 2131099830;
        public static int tile_text_color = 2131100433;
        public static int warsPrimary = 2131100454;
        public static int white = 2131100455;
        public static int wotd_word = 2131100458;
        public static int yellow = 2131100459;
        public static int yellow_score = 2131100460;
    }

    public static final class drawable
    {
        private drawable()
        {
        }

        public static int app_banner = 2131230866;
        public static int bg_purple = 2131230960;
        public static int bot = 2131231101;
        public static int button_orange = 2131231112;
        public static int button_purple = 2131231115;
        public static int claim_button = 2131231121;
        public static int dlr_daily = 2131231171;
        public static int dlr_weekly = 2131231172;
        public static int dog_cat_sleeping = 2131231174;
        public static int emoji_bg_big_notif = 2131231175;
        public static int emoji_bg_small_notif = 2131231176;
        public static int event_start_bg_tiles = 2131231178;
        public static int friendly_1 = 2131231272;
        public static int friendly_10 = 2131231273;
        public static int friendly_11 = 2131231274;
        public static int friendly_12 = 2131231275;
        public static int friendly_13 = 2131231276;
        public static int friendly_14 = 2131231277;
        public static int friendly_15 = 2131231278;
        public static int friendly_16 = 2131231279;
        public static int friendly_17 = 2131231280;
        public static int friendly_18 = 2131231281;
        public static int friendly_19 = 2131231282;
        public static int friendly_2 = 2131231283;
        public static int friendly_20 = 2131231284;
        public static int friendly_21 = 2131231285;
        public static int friendly_22 = 2131231286;
        public static int friendly_23 = 2131231287;
        public static int friendly_24 = 2131231288;
        public static int friendly_25 = 2131231289;
        public static int friendly_26 = 2131231290;
        public static int friendly_27 = 2131231291;
        public static int friendly_28 = 2131231292;
        public static int friendly_29 = 2131231293;
        public static int friendly_3 = 2131231294;
        public static int friendly_30 = 2131231295;
        public static int friendly_31 = 2131231296;
        public static int friendly_32 = 2131231297;
        public static int friendly_33 = 2131231298;
        public static int friendly_34 = 2131231299;
        public static int friendly_35 = 2131231300;
        public static int friendly_36 = 2131231301;
        public static int friendly_37 = 2131231302;
        public static int friendly_38 = 2131231303;
        public static int friendly_39 = 2131231304;
        public static int friendly_4 = 2131231305;
        public static int friendly_40 = 2131231306;
        public static int friendly_41 = 2131231307;
        public static int friendly_42 = 2131231308;
        public static int friendly_43 = 2131231309;
        public static int friendly_44 = 2131231310;
        public static int friendly_45 = 2131231311;
        public static int friendly_46 = 2131231312;
        public static int friendly_47 = 2131231313;
        public static int friendly_48 = 2131231314;
        public static int friendly_49 = 2131231315;
        public static int friendly_5 = 2131231316;
        public static int friendly_50 = 2131231317;
        public static int friendly_51 = 2131231318;
        public static int friendly_52 = 2131231319;
        public static int friendly_53 = 2131231320;
        public static int friendly_54 = 2131231321;
        public static int friendly_55 = 2131231322;
        public static int friendly_56 = 2131231323;
        public static int friendly_6 = 2131231324;
        public static int friendly_7 = 2131231325;
        public static int friendly_8 = 2131231326;
        public static int friendly_9 = 2131231327;
        public static int friendly_b1 = 2131231328;
        public static int friendly_b10 = 2131231329;
        public static int friendly_b11 = 2131231330;
        public static int friendly_b12 = 2131231331;
        public static int friendly_b13 = 2131231332;
        public static int friendly_b14 = 2131231333;
        public static int friendly_b15 = 2131231334;
        public static int friendly_b16 = 2131231335;
        public static int friendly_b17 = 2131231336;
        public static int friendly_b18 = 2131231337;
        public static int friendly_b19 = 2131231338;
        public static int friendly_b2 = 2131231339;
        public static int friendly_b20 = 2131231340;
        public static int friendly_b21 = 2131231341;
        public static int friendly_b22 = 2131231342;
        public static int friendly_b23 = 2131231343;
        public static int friendly_b24 = 2131231344;
        public static int friendly_b25 = 2131231345;
        public static int friendly_b26 = 2131231346;
        public static int friendly_b27 = 2131231347;
        public static int friendly_b28 = 2131231348;
        public static int friendly_b3 = 2131231349;
        public static int friendly_b4 = 2131231350;
        public static int friendly_b5 = 2131231351;
        public static int friendly_b6 = 2131231352;
        public static int friendly_b7 = 2131231353;
        public static int friendly_b8 = 2131231354;
        public static int friendly_b9 = 2131231355;
        public static int game_icon = 2131231356;
        public static int game_icon2 = 2131231357;
        public static int game_icon_bg = 2131231358;
        public static int gradient_blue = 2131231363;
        public static int ic_launcher_background = 2131231415;
        public static int ic_launcher_foreground = 2131231416;
        public static int ic_launcher_round_background = 2131231417;
        public static int ic_launcher_round_foreground = 2131231418;
        public static int icon_notif = 2131231436;
        public static int logo = 2131231454;
        public static int notif_bg = 2131231653;
        public static int notif_catdog_big = 2131231654;
        public static int notif_catdog_small = 2131231655;
        public static int notif_lightning_big = 2131231656;
        public static int notif_lightning_small = 2131231657;
        public static int notif_powerup_big = 2131231658;
        public static int notif_powerup_small = 2131231659;
        public static int notif_reveal_big = 2131231660;
        public static int notif_reveal_small = 2131231661;
        public static int notif_score_circle = 2131231662;
        public static int notif_sword_big = 2131231663;
        public static int notif_sword_small = 2131231664;
        public static int notif_tile = 2131231665;
        public static int plain_event_notif_small = 2131231685;
        public static int plain_notif_event_bg = 2131231686;
        public static int play_button = 2131231687;
        public static int mellavo_logo = 2131231688;
        public static int profile_pic = 2131231691;
        public static int sheepy = 2131231694;
        public static int shield_two = 2131231695;
        public static int splash_screen = 2131231702;
        public static int tiles_clash = 2131231706;
        public static int trainer = 2131231711;
        public static int view_button = 2131231811;
        public static int word_strike_logo = 2131231812;
        public static int word_wars_logo = 2131231814;
        public static int wotd_icon = 2131231815;
        public static int ws_bg_notif_large_tiles = 2131231816;
    }

    public static final class id
    {
        private id()
        {
        }

        public static int chat_msg = 2131362073;
        public static int chat_notif_title = 2131362074;
        public static int custom_toast_container = 2131362133;
        public static int dlr_notif_art = 2131362158;
        public static int dlr_notif_msg = 2131362159;
        public static int empty = 2131362182;
        public static int event_live_msg = 2131362190;
        public static int event_live_msg_large = 2131362191;
        public static int hurry_up_msg = 2131362297;
        public static int hurry_up_msg_large = 2131362298;
        public static int imageView = 2131362400;
        public static int imageView2 = 2131362401;
        public static int letter = 2131362640;
        public static int notif_action = 2131362936;
        public static int notif_bg_image = 2131362937;
        public static int notif_icon = 2131362938;
        public static int notif_message = 2131362941;
        public static int notif_msg = 2131362942;
        public static int notif_tile_holder = 2131362945;
        public static int notif_title = 2131362946;
        public static int pending_notif_msg = 2131362978;
        public static int profile_pic = 2131362990;
        public static int profile_pic_letter = 2131362991;
        public static int relativeLayout2 = 2131363001;
        public static int result_msg = 2131363005;
        public static int result_msg_large = 2131363006;
        public static int score = 2131363026;
        public static int shield_clash = 2131363052;
        public static int tile = 2131363146;
        public static int tile_clash = 2131363147;
        public static int tile_small = 2131363150;
        public static int tile_xsmall = 2131363152;
        public static int toast_subText = 2131363159;
        public static int toast_title = 2131363160;
        public static int view_notif_action = 2131363268;
        public static int wotd_notif_tile_holder = 2131363288;
        public static int wotd_word_large = 2131363289;
        public static int wotd_word_small = 2131363290;
    }

    public static final class layout
    {
        private layout()
        {
        }

        public static int chat_notif_large = 2131558611;
        public static int chat_notif_small = 2131558612;
        public static int d0_segment_notif_large = 2131558622;
        public static int d0_segment_notif_small = 2131558623;
        public static int dlr_notif = 2131558640;
        public static int notif_large = 2131558811;
        public static int notif_last_tile = 2131558812;
        public static int notif_small = 2131558813;
        public static int notif_tile = 2131558814;
        public static int notif_tile_small = 2131558815;
        public static int notif_tile_xsmall = 2131558816;
        public static int pending_game_notif_large = 2131558834;
        public static int pending_game_notif_small = 2131558835;
        public static int toast_custom = 2131558883;
        public static int wotd_notif_large = 2131558903;
        public static int wotd_notif_small = 2131558904;
        public static int ws_before_end_notif_large = 2131558905;
        public static int ws_before_end_notif_small = 2131558906;
        public static int ws_live_notif_large = 2131558907;
        public static int ws_live_notif_small = 2131558908;
        public static int ws_result_announced_notif_large = 2131558909;
        public static int ws_result_announced_notif_small = 2131558910;
    }

    public static final class mipmap
    {
        private mipmap()
        {
        }

        public static int app_icon = 2131689472;
        public static int app_icon_round = 2131689473;
        public static int foreground = 2131689475;
        public static int ic_launcher = 2131689476;
        public static int ic_launcher_background = 2131689477;
        public static int ic_launcher_foreground = 2131689478;
        public static int ic_launcher_round = 2131689479;
    }

    public static final class string
    {
        private string()
        {
        }

        public static int app_name = 2131886174;
        public static int bot_move_notif_message = 2131886237;
        public static int wotd_notif_message = 2131886777;
    }

    public static final class style
    {
        private style()
        {
        }

        public static int FlutterTheme = 2131951964;
        public static int Theme_Transparent = 2131952353;
        public static int UnityThemeSelector = 2131952455;
    }

    public static final class xml
    {
        private xml()
        {
        }

        public static int network_security_config = 2132082694;
        public static int provider_paths = 2132082695;
    }
}

package com.torralix.app;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int activity_close = 2130771980;
        public static int activity_open = 2130771981;
        public static int fade_in_fast = 2130771998;
        public static int fade_out_fast = 2130771999;
    }

    public static final class color {
        private color() {
        }

        public static int bg = 2131034145;
        public static int bottom_nav_selector = 2131034146;
        public static int danger = 2131034170;
        public static int divider = 2131034213;
        public static int error = 2131034214;
        public static int ic_launcher_background = 2131034221;
        public static int info = 2131034222;
        public static int on_primary = 2131034876;
        public static int on_primary_container = 2131034877;
        public static int on_surface = 2131034878;
        public static int on_surface_2 = 2131034879;
        public static int on_surface_3 = 2131034880;
        public static int on_tertiary_container = 2131034881;
        public static int outline_variant = 2131034882;
        public static int primary = 2131034883;
        public static int primary_container = 2131034884;
        public static int primary_fixed_dim = 2131034887;
        public static int secondary = 2131034896;
        public static int secondary_container = 2131034897;
        public static int success = 2131034902;
        public static int surface = 2131034903;
        public static int surface_2 = 2131034904;
        public static int surface_container = 2131034905;
        public static int surface_container_low = 2131034906;
        public static int surface_container_lowest = 2131034907;
        public static int tertiary_fixed = 2131034914;
        public static int warning = 2131034917;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int auth_brand_logo = 2131165303;
        public static int torralix_app_logo = 2131165306;
        public static int torralix_logo = 2131165307;
        public static int torralix_shield_logo = 2131165308;
        public static int torralix_splash_logo = 2131165309;
        public static int torralix_wordmark = 2131165310;
        public static int golden_star_coin = 2131165345;
        public static int ic_account_circle = 2131165348;
        public static int ic_arrow_back = 2131165349;
        public static int ic_check_circle = 2131165351;
        public static int ic_chevron_right = 2131165352;
        public static int ic_clock = 2131165354;
        public static int ic_close = 2131165356;
        public static int ic_copy = 2131165357;
        public static int ic_delete = 2131165358;
        public static int ic_deposit = 2131165359;
        public static int ic_edit = 2131165360;
        public static int ic_eye = 2131165361;
        public static int ic_eye_off = 2131165362;
        public static int ic_filter = 2131165363;
        public static int ic_gamepad = 2131165364;
        public static int ic_gift = 2131165365;
        public static int ic_help = 2131165366;
        public static int ic_home = 2131165367;
        public static int ic_info = 2131165368;
        public static int ic_launcher_foreground = 2131165370;
        public static int ic_leaderboard = 2131165371;
        public static int ic_location = 2131165372;
        public static int ic_lock = 2131165373;
        public static int ic_logout = 2131165374;
        public static int ic_mail = 2131165378;
        public static int ic_more = 2131165379;
        public static int ic_notification = 2131165384;
        public static int ic_notifications = 2131165385;
        public static int ic_payment_bkash = 2131165386;
        public static int ic_payment_nagad = 2131165387;
        public static int ic_person = 2131165388;
        public static int ic_players = 2131165389;
        public static int ic_plays = 2131165390;
        public static int ic_profile = 2131165391;
        public static int ic_rank = 2131165392;
        public static int ic_refresh = 2131165393;
        public static int ic_share = 2131165395;
        public static int ic_shield = 2131165396;
        public static int ic_shop = 2131165397;
        public static int ic_support_agent = 2131165398;
        public static int ic_theme = 2131165399;
        public static int ic_trophy = 2131165400;
        public static int ic_wallet = 2131165401;
        public static int ic_warning = 2131165402;
        public static int ic_withdraw = 2131165403;
        public static int splash_bg_radial = 2131165476;
        public static int splash_logo_glow = 2131165477;
        public static int splash_pulse_ring = 2131165478;
        public static int splash_pulse_ring_2 = 2131165479;
    }

    public static final class id {
        private id() {
        }

        public static int bottom_navigation = 2131230816;
        public static int bottom_row = 2131230817;
        public static int bz_matches_loaded = 2131230823;
        public static int fragment_container = 2131230921;
        public static int logo_image = 2131230967;
        public static int logo_wrap = 2131230968;
        public static int main_root = 2131230970;
        public static int nav_home = 2131231030;
        public static int nav_me = 2131231031;
        public static int nav_plays = 2131231032;
        public static int nav_rank = 2131231033;
        public static int nav_shop = 2131231034;
        public static int nav_wallet = 2131231035;
        public static int pulse_ring_1 = 2131231091;
        public static int pulse_ring_2 = 2131231092;
        public static int pulse_ring_3 = 2131231093;
        public static int splash_loader = 2131231145;
        public static int subtitle_text = 2131231167;
        public static int tagline_text = 2131231183;
        public static int title_text = 2131231204;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main_native = 2131427356;
        public static int activity_splash = 2131427357;
        public static int activity_web_shell = 2131427358;
    }

    public static final class menu {
        private menu() {
        }

        public static int menu_bottom_nav = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131820572;
        public static int app_subtitle = 2131820573;
        public static int gcm_defaultSenderId = 2131820609;
        public static int google_api_key = 2131820610;
        public static int google_app_id = 2131820611;
        public static int google_crash_reporting_api_key = 2131820612;
        public static int google_storage_bucket = 2131820613;
        public static int nav_home = 2131820717;
        public static int nav_me = 2131820718;
        public static int nav_plays = 2131820719;
        public static int nav_rank = 2131820720;
        public static int nav_shop = 2131820721;
        public static int nav_wallet = 2131820722;
        public static int project_id = 2131820728;
        public static int register_policy_acceptance = 2131820729;
        public static int splash_loading = 2131820736;
        public static int splash_tagline = 2131820737;
    }

    public static final class style {
        private style() {
        }

        public static int BottomNavTextActive = 2131886374;
        public static int BottomNavTextInactive = 2131886375;
        public static int Theme_TorraLix = 2131886634;
        public static int Theme_TorraLix_MatchOverlay = 2131886635;
        public static int Theme_TorraLix_SplashScreen = 2131886636;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}

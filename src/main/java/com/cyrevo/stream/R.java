package com.cyrevo.stream;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_background = 2131034145;
        public static int brand_rail_background = 2131034146;
        public static int card_background = 2131034157;
        public static int card_text_primary = 2131034158;
        public static int card_text_secondary = 2131034159;
        public static int colorAccent = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        public static int ic_launcher_background = 2131034184;
        public static int search_orb_color = 2131034263;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_logo_icon = 2131165263;
        public static int banner = 2131165264;
        public static int button_primary_selector = 2131165273;
        public static int button_secondary_selector = 2131165274;
        public static int episode_pill_selector = 2131165296;
        public static int ic_home = 2131165305;
        public static int ic_launcher_background = 2131165306;
        public static int ic_library = 2131165307;
        public static int ic_movies = 2131165308;
        public static int ic_next_episode = 2131165309;
        public static int ic_search = 2131165310;
        public static int ic_series = 2131165311;
        public static int poster_placeholder = 2131165376;
        public static int progress_bar_red = 2131165377;
        public static int season_pill_selector = 2131165378;
        public static int splash = 2131165379;
        public static int subtitle_background = 2131165380;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_play = 2131296353;
        public static int btn_watched = 2131296354;
        public static int btn_watchlist = 2131296355;
        public static int card_progress_bar = 2131296360;
        public static int detail_backdrop = 2131296391;
        public static int detail_loading_spinner = 2131296392;
        public static int detail_meta = 2131296393;
        public static int detail_poster = 2131296394;
        public static int detail_synopsis = 2131296395;
        public static int detail_title = 2131296396;
        public static int episodes_grid_view = 2131296415;
        public static int header_icon = 2131296456;
        public static int header_label = 2131296457;
        public static int layout_episodes = 2131296476;
        public static int layout_seasons = 2131296477;
        public static int main_browse_fragment = 2131296519;
        public static int playback_fragment_container = 2131296554;
        public static int season_tabs_container = 2131296584;
        public static int startup_loading_spinner = 2131296603;
        public static int subtitle_overlay = 2131296607;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_detail = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_playback = 2131492894;
        public static int custom_header_item = 2131492897;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689526;
        public static int package_name = 2131689567;
        public static int title_activity_main = 2131689570;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_Leanback = 2131755014;
        public static int AppTheme_NoActionBar = 2131755015;
        public static int AppTheme_NoActionBarLaunch = 2131755016;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131951616;
        public static int network_security_config = 2131951617;

        private xml() {
        }
    }
}

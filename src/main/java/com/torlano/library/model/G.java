package com.torlano.library.model;

import com.torlano.library.BuildConfig;

/**
 * Model global.
 */
public interface G {
    /**
     * Build-wide switches compiled into the library. All are false here, so no debug or forced
     * behaviour is active.
     */
    boolean USE_LOCAL_SERVER = false;
    boolean DO_NOT_USE_CACHE_SERVER = false;
    boolean DO_NOT_SHOW_ADS = false; // if you want to disable ads
    boolean DO_NOT_SHOW_INTERSTITIAL = false; // if you want to disable interstitial
    boolean FORCE_SAMPLE_AD_UNITS = false; // if you want to force sample ads (sample ad units)
    boolean FORCE_CONSENT = false; // if you want to activate consent view
    boolean DISABLE_REWARD = false; // if you want to disable reward randomly (debug only)
    boolean FORCE_TEST_DEVICE = false; // if you want to force test device (some tests that should never be in production version)
    boolean FORCE_UPDATE_POSTS = false; // if you want to force update of posts (some tests that should never be in production version)
    boolean FORCE_UPDATE_CHANNELS = false; // if you want to force config update (channels, ...) (some tests that should never be in production version)
    boolean FORCE_INTERSTITIAL = false; // if you want to force show of interstitial
    boolean FORCE_POST_ADS = false; // if you want to force show of post ad
    boolean FORCE_REWARD = false; // if you want to force reward
    boolean FORCE_WELCOME = false; // if you want to force the Welcome activity (debug only)
    boolean FORCE_FIRST_LAUNCH_AFTER_INSTALL = false; // if you need to test in debug or demo mode what happens after install (debug only)
    boolean FORCE_FIRST_LAUNCH_AFTER_UPDATE = false; // if you need to test in debug or demo mode what happens after update (debug only)
    boolean FORCE_RATE = false; // if you want to force rating view (some tests that should never be in production version)

    // INTERSTITIALS
    int INTERSTITIAL_DELAY_SINCE_LAST = 1; // nb days min to show after last one (interstitial)
    int INTERSTITIAL_DELAY_SINCE_LAUNCH = 30; // nb of seconds after which the model will try to show interstitial

    /**
     * 60 * 60 = 3600 seconds, which is one hour between config reloads.
     */
    int CONFIG_UPDATE_TIMEOUT = 60 * 60; // amount of time before we reload config (in sec)
    /**
     * 10 * 60 = 600 seconds, which is ten minutes between post reloads.
     */
    int POST_UPDATE_TIMEOUT = 10 * 60; // amount of time before we reload posts (in sec)
    int IMAGE_CACHE_VALIDITY = 7; // number of days we keep images in cache

    /**
     * 20000 ms is 20 seconds.
     */
    int READ_TIMEOUT = 20000; // Read time out in ms
    int CONNECT_TIMEOUT = 20000;

    /**
     * Mirrors BuildConfig.DEBUG, which is false in this release build.
     */
    boolean D = BuildConfig.DEBUG;

    // strings used to name/get file
    String DATA_VILLES_FILE = "villes";
    String DATA_DEPT_FILE = "geo";
    String DATA_MENU_FILE = "menus";
    String DATA_CHANNEL_FILE = "config";
    String LAST_SEARCHES_FILE = "last_searches";
    String FAVORITES_FILE = "favorites";
    String SAVED_POSTS_FILE = "saved_posts";

    // App ids
    int MAROC_PRESSE = 1;
    int MAROC_BLOG = 2;
    int ALGERIE_PRESSE = 3;
    int TUNISIE_PRESSE = 4;
    int EGYPT_PRESS = 5;
    int LEBANON_PRESS = 6;
    int JORDAN_PRESS = 7;
    int FRANCE_PRESSE = 8;
    int UK_PRESS = 9;
    int CANADA_PRESS = 10;
    int TOP_GEEK = 11;
    int TOP_GEEK_FR = 12;
    int GULF_PRESS = 13;
    int NIGERIA_PRESS = 14;
    int INDIA_PRESS = 15;
    int SAHAFA = 16;
    int MY_PRESS = 17;

    // PREFERENCES CODES
    String PREF_PUSH = "pushControl";
    String PREF_SOUND = "soundControl";
    String PREF_NB_ADS_REQ = "press_nb_ads_req";
    String PREF_LANGUAGES = "lng";
    String PREF_WITH_IMAGE = "press_with_image";
    /**
     * Holds an int theme code of 0, 1 or 2, which PressApplication maps to a night mode.
     */
    String PREF_THEME = "pref_theme";

    // GOOGLE PLAY RATE
    int RATE_NB_DAYS = 15; // nb days to start
    int RATE_NB_USES = 30; // nb uses to ask for rating
    int RATE_LATER_HOURS = 48; // nb hours if not rate, wait N hours before asking again

    // BROADCASTS CONSTANT
    String BROADCAST_PUSH = "push_received";
    String BROADCAST_MODEL_LOADED = "model_loaded";
    String BROADCAST_PRESENT_INTERSTITIAL = "present_interstitial";
    String BROADCAST_DID_CHANGE_SELECTION = "did_change_selection";
    String BROADCAST_KEYWORDS_UPDATED = "keywords_updated";
    String BROADCAST_SAVED_POSTS_UPDATED = "saved_posts_updated";
    String BROADCAST_FAVORITES_UPDATED = "favorites_updated";
    String BROADCAST_LIST_CHANNELS_UPDATED = "list_channels_updated";
    String BROADCAST_LANGUAGES_UPDATED = "languages_updated";
    String BROADCAST_COUNTRY_UPDATED = "country_updated";
    String BROADCAST_LAST_POSTS_UPDATED = "last_posts_updated";
    String BROADCAST_APP_LANGUAGE_UPDATED = "app_language_updated";
    String BROADCAST_USER_LOCATION_UPDATED = "user_location_updated";

    // SAMPLE AD UNITS
    String SAMPLE_AD_APP_ID = "ca-app-pub-3940256099942544~3347511713";
    String SAMPLE_AD_UNIT_BANNER = "ca-app-pub-3940256099942544/6300978111";
    String SAMPLE_AD_UNIT_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    String SAMPLE_AD_UNIT_REWARD = "ca-app-pub-3940256099942544/5224354917";
    String SAMPLE_AD_UNIT_NATIVE = "ca-app-pub-3940256099942544/2247696110";

    int MIN_DISTANCE = 50000;

    // Precision for GPS location
    int PREFERED_ACCURACY = 2500;

    // Service urls
    String GET_PUSHED_POSTS_URL = "get_pushed_posts.php";
    String GET_CHANNEL_POSTS_URL = "get_channel_posts.php";
    String GET_CATEGORY_POSTS_URL = "get_category_posts.php";
    String GET_POST_URL = "get_post_cache.php";
    String GET_CONFIG_URL = "get_config.php";
    String GET_CONFIG_MULTI_URL = "get_config_multi.php";
    String GET_LAST_POSTS_URL = "get_last_posts.php";

    String NEW_SESSION_URL = "new_session.php";
    String UPDATE_TOKEN_URL = "update_token.php";
    String SEARCH_POSTS_URL = "search_posts.php";
    String SEND_FEEDBACK_URL = "send_feedback.php";
    String ADD_CHANNEL_PUSH_URL = "add_channel_push.php";
    String REMOVE_CHANNEL_PUSH_URL = "remove_channel_push.php";
    String UPDATE_CHANNELS_PUSH_URL = "update_channels_push.php";

    // SYS VALUES
    String SYS_OS = "2";
    int SESSION_LENGTH = 120; // 2 hours  in min
}

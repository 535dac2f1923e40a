/*
 * Defines a single object holding only fixed values: short string tokens in snake_case, PascalCase
 * or camelCase, two one-character separators, a few bare integers, one endpoint string, and two
 * read-only maps that give some of those tokens an integer rank. No logic runs here, and other
 * code reads each value by name. The only values built at runtime are the two maps, created once
 * when the object is first initialized and shared after that. Many tokens repeat the same text
 * under different names, so a string on its own cannot show which constant produced it.
 * Declaration order matters only inside the two maps, because mapOf keeps insertion order.
 */
package `in`.mellavo.admon.constants

/**
 * Members are read as TrackConstants.NAME, and the object declares no var, so every reader sees
 * the same values for the life of the process.
 */
object TrackConstants {

    /**
     * Kotlin string == is exact and case-sensitive, so a value that differs only in letter case,
     * such as "Sync", does not equal this one.
     */
    const val SYNC_ACTION = "sync"

    /**
     * These are plain Int values with no unit attached. The 100 here and the 500 on the next line
     * are independent, and nothing in this object ties them together or keeps one below the other.
     */
    const val MAX_TRACKING_CACHE_SIZE = 100
    const val MAX_TRACKING_ONE_SHOT = 500
    /**
     * 180 is a bare Int with no unit in its name or type. Keep it an Int so that existing
     * arithmetic on it still compiles unchanged.
     */
    const val TRACK_SYNC_INTERVAL = 180

    /**
     * Has the same text as AD_TRACK_SUCCESS further down, but the two are separate constants, so
     * editing one leaves the other unchanged.
     */
    const val TRACK_SUCCESS = "success"

    /**
     * Two single-character separators exist: this caret, and TRACK_FIELD_SEPARATOR, a colon,
     * below. If text is split on either one, a value that itself contains that character breaks
     * into extra parts. For example, "a:b" split on the colon gives two parts instead of one.
     */
    const val TRACKING_SEPARATOR = "^"

    /**
     * Being const, this endpoint cannot be changed at runtime, only by editing this line.
     */
    const val TRACK_SERVER_REST = "https://track.tracker.example/tracking/rest"

    /******************************************************************************
     ************************** NEW TRACKING CONSTANTS ****************************
     ******************************************************************************/
    const val TRACK_FIELD_SEPARATOR = ":"

    const val TRACK_CONTROLLER = "track"

    /**
     * Several tokens from here to TRACK_NO_INTERNET reappear with identical text under AD_TRACK_
     * names: "request", "load", "view", "init_callback", "view_fail", "click", "close", "fail" and
     * "load_fail". A received string therefore cannot show which group it came from.
     */
    const val TRACK_REQUEST = "request"
    const val TRACK_LOAD = "load"
    const val TRACK_VIEW = "view"
    const val TRACK_INIT_CALLBACK = "init_callback"
    const val TRACK_VIEW_FAIL = "view_fail"
    const val TRACK_CLICK = "click"
    const val TRACK_CLOSE = "close"

    const val TRACK_FAIL = "fail"

    const val TRACK_LOAD_SUCCESS = "load_success"
    const val TRACK_LOAD_FAIL = "load_fail"
    const val TRACK_MOBILE_DATA = "mobile_data"
    const val TRACK_WIFI = "wifi"
    const val TRACK_NO_INTERNET = "no_internet"

    const val TRACK_MOD_VAL = 10000000

    // Tracking data file name
    const val TRACKING_DATA_FILE = "tracking_data.bin"

    // Track file constants
    const val TRACK_ELIGIBILITY: String = "eligibility"

    /******************************************************************************
     ***************************** AD TRACKING CONSTANTS **************************
     ******************************************************************************/
    const val AD_TRACK_AVAILABLE: String = "available"
    /**
     * Some near-identical values here are different strings: "not_available" here and
     * "ad_not_available" a few lines below, "request_fail" and "request_failed" later, and "fail"
     * and "failed". Match them by their exact text.
     */
    const val AD_TRACK_NOT_AVAILABLE: String = "not_available"
    const val AD_TRACK_AD_SHOWN: String = "ad_shown"
    const val AD_TRACK_AD_EXCEED_NOT_SHOWN: String = "ad_exceed_not_shown"
    const val AD_TRACK_APP_RESUME: String = "app_resume"
    const val AD_TRACK_APP_MINIMIZE: String = "app_minimize"
    const val AD_TRACK_AD_NOT_AVAILABLE: String = "ad_not_available"
    const val AD_TRACK_AD_NOT_LOADED: String = "ad_not_loaded"
    /**
     * The name and the value differ. The name says NO_SHOW, but the value is
     * "not_shown_threshold", so search by the value when matching stored or received text.
     */
    const val AD_TRACK_NO_SHOW_THRESHOLD: String = "not_shown_threshold"
    const val AD_TRACK_SESSION_START: String = "session_start"
    const val AD_TRACK_GAME_VIEW_REQUEST: String = "game_view_request"
    /**
     * Has the same text as TRACK_REQUEST near the top, so the two cannot be told apart once they
     * are plain strings.
     */
    const val AD_TRACK_REQUEST: String = "request"
    const val AD_TRACK_VIEW_REQUEST: String = "view_request"
    const val AD_TRACK_LOAD: String = "load"
    const val AD_TRACK_LOAD_STATUS: String = "load_status"
    const val AD_TRACK_LOAD_FAIL: String = "load_fail"
    const val AD_TRACK_VIEW: String = "view"
    const val AD_TRACK_AD_TRIGGER: String = "ad_trigger"
    const val AD_TRACK_AD_TRIGGER_DETAILED: String = "ad_trigger_detailed"
    const val AD_TRACK_APP_OPEN_INIT: String = "app_open_init"
    const val AD_TRACK_APP_OPEN_TRIGGER: String = "app_open_trigger"
    const val AD_TRACK_GAME_SHOW: String = "game_show"
    const val AD_TRACK_GAME_RETURN: String = "game_return"
    const val AD_TRACK_VIEW_CPM: String = "view_cpm"
    const val AD_TRACK_VIEW_CACHING_CPM: String = "view_caching_cpm"
    const val AD_TRACK_IMPS_ELIGIBILITY: String = "imps_eligibility"
    const val AD_TRACK_FREQUENCY_GAP: String = "frequency_gap"
    const val AD_TRACK_PUZZLE_NUM: String = "puzzle_num"
    const val AD_TRACK_UID: String = "uid"
    const val AD_TRACK_PUZZLE_GAP: String = "puzzle_gap"
    const val AD_TRACK_MIN_SESSION: String = "min_session"
    const val AD_TRACK_DEFAULT_REVERTED: String = "default_reverted"
    const val AD_TRACK_GRID_CELL_OVERLAP: String = "grid_cell_overlap"
    const val AD_TRACK_FIREBASE_VALIDATION: String = "firebase_validation"
    /**
     * "memory_tracking" here, "memory" (AD_TRACK_MEMORY), "MemoryTracking" (the feature token) and
     * "memory_tracking_session_start" are four distinct strings that exact equality treats as
     * unrelated.
     */
    const val AD_TRACK_MEMORY_TRACKING: String = "memory_tracking"
    const val AD_TRACK_BN_UNCLICKABLE: String = "bn_unclickable"
    const val AD_TRACK_HIDDEN: String = "hidden"
    const val AD_TRACK_PUZZLE_GAP_LIMIT: String = "puzzle_gap_limit"
    const val AD_TRACK_PUZZLE_OPEN_COOLDOWN: String = "puzzle_open_cooldown"
    const val AD_TRACK_IT_AD_COOLDOWN: String = "it_ad_cooldown"
    const val AD_TRACK_W2E_AD_COOLDOWN: String = "w2e_ad_cooldown"
    /**
     * This snake_case value carries capital letters, "RV" in the middle, so an exact comparison
     * must keep that casing.
     */
    const val AD_TRACK_ADMON_PAYER_RV_COOLDOWN: String = "admon_payer_RV_cooldown"
    const val AD_TRACK_LAUNCH_SWITCH: String = "launch_switch"
    /**
     * The value is "launch_cooldown_time", not the "app_launch_cooldown" the name suggests. It is
     * also a key in AD_APP_OPEN_TRACKING_PRIORITY at rank 3.
     */
    const val AD_TRACK_APP_LAUNCH_COOLDOWN: String = "launch_cooldown_time"
    const val AD_TRACK_AUDIO_AD_COOLDOWN: String = "audio_ad_cooldown"
    const val AD_TRACK_PUZZLE_LEFT_WORDS: String = "puzzle_left_words"
    /**
     * The value uses the plural "ads" ("audio_ads_seen_limit"), but the name says AUDIO_AD.
     */
    const val AD_TRACK_AUDIO_AD_SEEN_LIMIT: String = "audio_ads_seen_limit"
    const val AD_TRACK_USER_OPT_OUT: String = "user_opt_out"
    const val AD_TRACK_USER_EMAIL: String = "user_email"
    /**
     * "true" and "false" are the same text that Boolean.toString() returns, so a Boolean rendered
     * as text equals one of these two.
     */
    const val AD_TRACK_TRUE: String = "true"
    const val AD_TRACK_FALSE: String = "false"
    const val AD_TRACK_CONFIG_LOADED: String = "config_loaded"
    const val AD_TRACK_CONFIG_SAVED: String = "config_saved"
    const val AD_TRACK_CONFIG_DOWNLOADED: String = "config_downloaded"
    const val AD_TRACK_CONFIG_DOWNLOAD_ATTEMPT: String = "config_download_attempt"
    const val AD_TRACK_CONFIG_OPTED: String = "config_opted"
    const val AD_TRACK_CONSENT: String = "consent"
    const val AD_TRACK_PHASE_CHANGE: String = "phase_change"
    const val AD_TRACK_PHASE_REVERTED_CHANGE: String = "phase_reverted_change"
    const val AD_TRACK_NORMAL: String = "normal"

    const val AD_TRACK_DEFAULT_PHASE: String = "default_phase"

    /**
     * "interstitial" here and "banner" three lines below have the same text as
     * CUSTOM_ADAPTER_INTERSTITIAL_AD_TYPE and CUSTOM_ADAPTER_BANNER_AD_TYPE.
     */
    const val AD_TRACK_INTERSTITIAL: String = "interstitial"
    const val AD_TRACK_INTERSTITIAL_INIT: String = "interstitial_init"
    const val AD_TRACK_APP_OPEN: String = "app_open"
    const val AD_TRACK_BANNER: String = "banner"
    const val AD_TRACK_BANNER_INIT: String = "banner_init"
    const val AD_TRACK_AUDIO: String = "audio"

    /**
     * Every value in this group starts with "ad_tracking_" except AD_TRACKING_WORD_MASTER, which
     * holds just "word_master". AD_TRACKING_PB also lacks the AD_TRACK_ name prefix used by its
     * neighbours.
     */
    const val AD_TRACK_AD_TRACKING_AUDIO: String = "ad_tracking_audio"
    const val AD_TRACKING_WORD_MASTER: String = "word_master"
    const val AD_TRACK_AD_TRACKING_MAX: String = "ad_tracking_max"
    const val AD_TRACK_AD_TRACKING_ADMON: String = "ad_tracking_admon"
    const val AD_TRACKING_PB: String = "ad_tracking_pb"
    const val AD_TRACK_AD_TRACKING_CREATIVE: String = "ad_tracking_creative"
    const val AD_TRACK_AD_TRACKING_ID: String = "ad_tracking_id"

    const val AD_TRACK_AD_CRASHES_BOUNCE: String = "ad_crashes_bounce"
    const val AD_TRACK_MID_INTERSTITIAL: String = "mid_interstitial"
    /**
     * The values from here through AD_TRACK_GAM_NETWORK are single lowercase words that identify
     * ad networks.
     */
    const val AD_TRACK_IRONSOURCE_NETWORK: String = "ironsource"
    const val AD_TRACK_VUNGLE_NETWORK: String = "vungle"
    const val AD_TRACK_FYBER_NETWORK: String = "fyber"
    const val AD_TRACK_UNITY_NETWORK: String = "unity"
    const val AD_TRACK_INMOBI_NETWORK: String = "inmobi"
    const val AD_TRACK_VERVE_NETWORK: String = "verve"
    const val AD_TRACK_BIDMACHINE_NETWORK: String = "bidmachine"
    const val AD_TRACK_CHARTBOOST_NETWORK: String = "chartboost"
    const val AD_TRACK_GAM_NETWORK: String = "gam"


    const val AD_TRACK_LOAD_MAX: String = "load_max"
    const val AD_TRACK_MAX_ILRD: String = "max_ilrd"
    const val AD_TRACK_MEDIATION_INTEGRATION: String = "mediation_integration"
    const val AD_TRACK_MEDIATION_INIT: String = "mediation_init"
    const val AD_TRACK_MEDIATION_ADUNITS: String = "mediation_adunits"
    const val AD_TRACK_MAX_MEDIATION: String = "max_mediation"
    const val AD_TRACK_NORMAL_INIT: String = "normal_init"
    const val AD_TRACK_INIT_CALLBACK_ECA: String = "init_callback_eca"
    const val AD_TRACK_FAILED: String = "failed"
    const val AD_TRACK_SELECTIVE_INIT: String = "selective_init"
    const val AD_TRACK_SELECTIVE_DE_INIT: String = "selective_de_init"
    const val AD_TRACK_LOGO_POSITION: String = "logo_position"
    const val AD_TRACK_DT_FLAG: String = "dt_flag"
    /**
     * The name and value differ: the name has no TRACKING part, but the value starts with
     * "ad_tracking_".
     */
    const val AD_TRACK_AMPRELOAD: String = "ad_tracking_ampreload"
    const val AD_TRACK_FRESH: String = "fresh"
    const val AD_TRACK_REVERTED: String = "reverted"
    const val AD_TRACK_PLACEMENT_TYPE_INFO: String = "placement_type_info"
    const val AD_TRACK_CODE_INIT_CALLBACK: String = "code_init_callback"
    const val AD_TRACK_ALT_ADUNIT_INIT: String = "alt_adunit_init"
    const val AD_TRACK_HISTORIC_PLACEMENT_TRACKING: String = "historic_placement_tracking"
    const val AD_TRACK_SEND_REQUEST_TRACKING_DEBUG: String = "send_request_tracking_debug"

    // Debugging constants
    const val AD_TRACK_DEV = "ad_tracking_dev"
    const val AD_TRACK_DEBUG = "debug"
    const val AD_TRACK_HISTORIC_DEBUG = "historic_debug"
    const val AD_TRACK_MEMORY = "memory"
    const val AD_TRACK_HISTORIC_DATA_TRACKING = "historic_data_tracking"
    const val AD_TRACK_FEATURE_ELIGIBILITY = "feature_eligibility"
    const val AD_TRACK_FEATURE_RUNTIME = "feature_runtime"
    const val AD_TRACK_PAYER_FLAG = "payer_flag"
    const val AD_TRACK_RV_IN_IT_ELIGIBILITY = "rv_in_it_eligibility"
    const val AD_TRACK_HEALTH = "health"
    const val AD_TRACK_FLOW_LOGIC = "flow_logic"

    const val AD_TRACK_AD_UNIT_INIT: String = "ad_unit_init"
    const val AD_TRACK_VIEW_FAIL: String = "view_fail"
    const val AD_TRACK_VIEW_ERROR: String = "view_error"
    const val AD_TRACK_CLOSE: String = "close"
    const val AD_TRACK_AD_FORCE_CLOSE: String = "ad_force_close"
    const val AD_TRACK_CLICK: String = "click"
    /**
     * The name and value differ in tense. CONFIRM_CLICK holds "confirmed_click", and
     * AD_TRACK_VIDEO_COMPLETE two lines below holds "video_completed".
     */
    const val AD_TRACK_CONFIRM_CLICK: String = "confirmed_click"
    const val AD_TRACK_RETRY: String = "retry"
    const val AD_TRACK_VIDEO_COMPLETE: String = "video_completed"
    const val AD_TRACK_SHOW: String = "show"
    const val AD_TRACK_SHOW_AUDIO_CPM: String = "show_audio_cpm"
    const val AD_TRACK_FAIL: String = "fail"
    const val AD_TRACK_INIT_START: String = "init_start"
    const val AD_TRACK_INIT_STATUS: String = "init_status"
    const val AD_TRACK_INIT_REQUEST: String = "init_request"
    const val AD_TRACK_INIT_CALLBACK: String = "init_callback"
    const val AD_TRACK_REQUEST_FAILED: String = "request_failed"
    const val AD_TRACK_AD_UNIT_INITIALIZE: String = "ad_unit_initialize"
    const val AD_TRACK_DESTROY: String = "destroy"
    const val AD_TRACK_AD_DESTROY: String = "ad_destroy"
    const val AD_TRACK_MULTIPLE_BANNERS: String = "multiple_banners"
    const val AD_TRACK_PRELOAD_REQUEST_START: String = "preload_request_start"
    const val AD_TRACK_START: String = "start"
    const val AD_TRACK_END: String = "end"
    const val AD_TRACK_TOASTER_VIEW: String = "toaster_view"
    const val AD_TRACK_TOASTER_CLOSE: String = "toaster_close"
    const val AD_TRACK_SOFT_LAUNCH: String = "soft_launch"
    const val AD_TRACK_HARD_LAUNCH: String = "hard_launch"

    /**
     * From here to AD_TRACK_FEATURE_SELECTIVE_INIT the values are PascalCase, so "SelectiveInit"
     * and the earlier "selective_init" are different strings. AD_TRACK_WORD_MASTER_WITH_ADS sits
     * in this run with a PascalCase value even though its name lacks FEATURE.
     */
    const val AD_TRACK_FEATURE_IT_CACHING_V3: String = "ITCachingV3"
    const val AD_TRACK_FEATURE_RV_AFTER_REWARD: String = "RVAfterReward"
    const val AD_TRACK_FEATURE_MULTIPLE_BANNERS: String = "MultipleBanner"
    const val AD_TRACK_FEATURE_RV_CACHING: String = "RVCaching"
    const val AD_TRACK_FEATURE_CUSTOM_ADAPTER: String = "CustomAdapter"
    const val AD_TRACK_FEATURE_MEMORY_TRACKING: String = "MemoryTracking"
    const val AD_TRACK_FEATURE_AD_SURFACING: String = "AdSurfacing"
    const val AD_TRACK_FEATURE_DT_BUILD: String = "DTBuild"
    const val AD_TRACK_FEATURE_LIMITED_AD_TYPES_INIT: String = "LimitedAdTypesInit"
    const val AD_TRACK_FEATURE_RV_PAYER_COOLDOWN: String = "RVPayerCoolDown"
    const val AD_TRACK_FEATURE_POSTBID_INTEGRATION: String = "PostBidIntegration"
    const val AD_TRACK_FEATURE_UID_INTEGRATION: String = "UIDIntegration"
    const val AD_TRACK_FEATURE_EARLY_COHORT: String = "EarlyCohort"
    const val AD_TRACK_FEATURE_APP_OPEN: String = "AppOpen"
    const val AD_TRACK_FEATURE_REDUCED_REWARDED_VIDEO: String = "ReducedRewardedVideo"
    const val AD_TRACK_WORD_MASTER_WITH_ADS: String = "WordMasterWithAds"
    const val AD_TRACK_FEATURE_FORCE_CLOSE: String = "ForceClose"
    const val AD_TRACK_FEATURE_AUDIO_AD: String = "AudioAd"
    const val AD_TRACK_FEATURE_PRICE_CEILING_BANNER: String = "PriceCeilingBanner"
    const val AD_TRACK_FEATURE_AUDIO_MEDIATED_LAYER: String = "AudioMediatedLayer"
    const val AD_TRACK_FEATURE_SELECTIVE_INIT: String = "SelectiveInit"
    /**
     * Returns to snake_case even though it directly follows the PascalCase run.
     */
    const val AD_TRACK_RETRY_ITERATION: String = "retry_iteration"

    const val AD_TRACK_SCREEN_TRANSITION: String = "screen_transition"
    const val AD_TRACK_PAUSE: String = "pause"
    const val AD_TRACK_RESUME: String = "resume"
    const val AD_TRACK_MUTE: String = "mute"
    const val AD_TRACK_DATA_ABSENT: String = "data_absent"
    const val AD_TRACK_COMPLETED: String = "completed"
    const val AD_TRACK_SKIPPED: String = "skipped"
    const val AD_TRACK_ERROR: String = "error"
    const val AD_TRACK_ODEEO: String = "odeeo"
    const val AD_TRACK_EVTAVIO: String = "evtavio"

    const val AD_TRACK_CALENDAR_DAY: String = "calendar_day"
    const val AD_TRACK_PUZZLE_CLEAR: String = "puzzle_clear"
    const val AD_TRACK_PCF_SET: String = "pcf_set"


    const val AD_TRACK_NO_AD: String = "no_ad"
    const val AD_TRACK_REVOKE: String = "revoke"
    const val AD_TRACK_RESET: String = "reset"
    const val AD_TRACK_CONSENT_SDK: String = "consent_sdk"
    const val AD_TRACK_FLOOR_MULTIPLIER_1: String = "fm1"
    const val AD_TRACK_FLOOR_MULTIPLIER_2: String = "fm2"
    const val AD_TRACK_REQUEST_START: String = "request_start"
    const val AD_TRACK_REQUEST_EXTERNAL_START: String = "request_external_start"
    /**
     * The value is past tense, "ad_flushed", while the name ends in FLUSH.
     */
    const val AD_TRACK_AD_FLUSH: String = "ad_flushed"


    const val AD_TRACK_MAX_ADS_LOADED: String = "max_ads_loaded"
    const val AD_TRACK_AD_NOT_HIGHEST: String = "ad_not_highest"
    const val AD_TRACK_DAU_DAYS: String = "dau_days"
    const val AD_TRACK_REQUEST_PING: String = "request_ping"
    const val AD_TRACK_LIVE_REQUEST_THRESHOLD: String = "live_request_threshold"
    const val AD_TRACK_RUNTIME_VARIANT: String = "runtime_variant"
    const val AD_TRACK_RUNTIME_INVALID: String = "runtime_invalid"

    const val AD_TRACK_PS_CUSTOM_ADAPTER_EXTERNAL: String = "ps_custom_adapter_external"
    const val AD_TRACK_PS_CUSTOM_ADAPTER_INTERNAL: String = "ps_custom_adapter_internal"
    const val AD_TRACK_PS_CUSTOM_ADAPTER: String = "ps_custom_adapter"

    /**
     * These three share their text with AD_TRACK_BANNER and AD_TRACK_INTERSTITIAL, but "video" has
     * no AD_TRACK_ twin in this object.
     */
    const val CUSTOM_ADAPTER_BANNER_AD_TYPE: String = "banner"
    const val CUSTOM_ADAPTER_INTERSTITIAL_AD_TYPE: String = "interstitial"
    const val CUSTOM_ADAPTER_VIDEO_AD_TYPE: String = "video"
    const val AD_TRACK_POSTBID_ILRD: String = "postbid_ilrd"
    const val AD_TRACK_ADMOB_ILRD: String = "admob_ilrd"
    const val AD_TRACK_AUDIO_ILRD: String = "audio_ilrd"

    /**
     * No explicit type is given. const val infers String from the literal, as it does for the
     * other untyped constants in this object, so it behaves exactly like its typed neighbours.
     */
    const val AD_TRACK_PRICE_CEILING_SET = "price_ceiling_set"
    const val AD_TRACK_MEMORY_TRACKING_SESSION_START: String = "memory_tracking_session_start"

    const val AD_TRACK_REQUEST_TIMEOUT: String = "request_timeout"
    /**
     * A PascalCase value outside the feature run above, and the name gives no hint of that casing.
     */
    const val AD_TRACK_NO_ADS_PRICING = "NoAdsPricing"

    const val AD_TRACK_REQUEST_COMPARE: String = "request_compare"

    const val AD_TRACK_JSON_DOWNLOAD_ERROR: String = "json_download_error"
    const val AD_TRACK_JSON_DOWNLOAD_SUCCESS: String = "json_download_success"

    const val AD_TRACK_REQUEST_FAIL: String = "request_fail"
    const val AD_TRACK_STOPPED: String = "stopped"

    const val AD_TRACK_TIME_LIMIT_THRESHOLD: String = "time_limit_threshold"
    const val AD_TRACK_AFTER_LOAD_MULTIPLIER: String = "after_load_multiplier"

    const val AD_TRACK_SESSION_START_MULTIPLIER: String = "session_start_multiplier"
    const val AD_TRACK_REQUEST_EXTERNAL: String = "request_external"

    const val AD_TRACK_AD_SWITCH = "ad_switch"

    const val AD_TRACK_SOUND_TRACKING: String = "sound_tracking"
    const val AD_TRACK_SOUND_NOT_ON: String = "sound_not_on"

    const val AD_TRACK_EXCEPTION: String = "exception"

    const val AD_TRACK_GENERATE_IDENTITY: String = "generate_identity"
    const val AD_TRACK_ADVERTISING_TOKEN: String = "advertising_token"

    const val AD_TRACK_PNP_STATUS: String = "pnp_status"

    const val AD_TRACK_AIRPLANE_MODE_OFF: String = "airplane_mode_off"
    const val AD_TRACK_AIRPLANE_MODE_ON: String = "airplane_mode_on"

    /**
     * The only value here that starts in lowercase with inner capitals and no underscores, so
     * neither the snake_case nor the PascalCase pattern applies to it.
     */
    const val AD_TRACK_MULTI_MED_IT_CACHING: String = "multiMediationItCaching"

    const val AD_TRACK_GRANT = "grant"
    const val AD_TRACK_GRANT_APPROVED = "grant_approved"
    const val AD_TRACK_STACK_CLEARED = "stack_cleared"

    const val AD_TRACK_COUNTRY_ELIGIBILITY: String = "country_eligibility"

    const val AD_TRACK_NEW_ITERATION = "new_iteration"
    const val AD_TRACK_MULTIPLE_INTERSTITIALS: String = "multiple_interstitials"
    const val AD_TRACK_W2E_INIT: String = "w2e_init"
    const val AD_TRACK_W2E: String = "w2e"

    /**
     * Has the same text as TRACK_SUCCESS at the top of the object.
     */
    const val AD_TRACK_SUCCESS: String = "success"

    // Lower value means higher priority when choosing the reason to track
    val AD_AUDIO_AD_TRACKING_PRIORITY: Map<String, Int> = mapOf(
        AD_TRACK_PNP_STATUS to 0,
        AD_TRACK_SOUND_NOT_ON to 1,
        AD_TRACK_GRID_CELL_OVERLAP to 2,
        AD_TRACK_PUZZLE_GAP_LIMIT to 3,
        AD_TRACK_AUDIO_AD_COOLDOWN to 4,
        AD_TRACK_IT_AD_COOLDOWN to 4,
        AD_TRACK_W2E_AD_COOLDOWN to 4,
        AD_TRACK_PUZZLE_OPEN_COOLDOWN to 4,
        AD_TRACK_PUZZLE_LEFT_WORDS to 5,
        AD_TRACK_AUDIO_AD_SEEN_LIMIT to 6,
        AD_TRACK_AD_NOT_AVAILABLE to 7
    )
    /**
     * In both maps, get returns null for an unlisted token, and if a key were listed twice, mapOf
     * would keep the last value. Ties are allowed: four cooldown tokens share 4 in the audio map,
     * and three share 3 here, so the map alone does not decide between them. Example: min_session
     * (0) against puzzle_gap (2) gives min_session. The same cooldown tokens rank 4 in the audio
     * map but 3 here, so ranks can only be compared within one map.
     */
    val AD_APP_OPEN_TRACKING_PRIORITY: Map<String, Int> = mapOf(
        AD_TRACK_MIN_SESSION to 0,
        AD_TRACK_FREQUENCY_GAP to 1,
        AD_TRACK_PUZZLE_GAP to 2,
        AD_TRACK_IT_AD_COOLDOWN to 3,
        AD_TRACK_W2E_AD_COOLDOWN to 3,
        AD_TRACK_APP_LAUNCH_COOLDOWN to 3
    )

}

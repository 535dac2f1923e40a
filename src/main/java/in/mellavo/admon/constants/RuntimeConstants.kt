/*
 * Gathers string keys, service base addresses and one numeric interval as compile-time constants
 * in a single object. Lookups match the string values, not the Kotlin names, so renaming a
 * constant is harmless while editing its text changes the key. Most keys come in families that
 * differ only by a suffix such as _var1, _set2, _ios, _psg or _cont. Each member is a const val,
 * so its value is inlined where it is used, and a change here takes effect only in code recompiled
 * against it.
 */
package `in`.mellavo.admon.constants

/**
 * Holds no mutable state and no initialisation logic, so reading a member has no side effect and
 * needs no setup order.
 */
object RuntimeConstants {

    /**
     * These keys use camelCase or bare words, unlike the snake_case variant keys further down, so
     * keep their exact casing when matching them.
     */
    const val ADM_SEG_DT = "adm_seg_dt"
    const val AD_MAX_APP_OPEN = "appOpen"
    const val AD_MAX_ADS = "maxAds"
    const val AD_MAX_VIDEOS = "videos"
    const val AD_MAX_INTERSTITIALS = "interstitials"
    const val AD_MAX_BANNERS = "banners"
    const val AD_GET_ACTION = "get"
    const val AD_DELETE_ACTION = "delete"
    const val AD_SET_1 = "set_1"
    const val AD_SET_2 = "set_2"

    /**
     * Each family here has a base key plus _ios and _psg forms, built by appending a suffix to the
     * base text.
     */
    const val AAPSEV_BN = "aapsev_bn"
    const val AAPSEV_BN_IOS = "aapsev_bn_ios"
    const val AAPSEV_BN_PSG = "aapsev_bn_psg"

    const val AAPSEV_IT = "aapsev_it"
    const val AAPSEV_IT_IOS = "aapsev_it_ios"
    const val AAPSEV_IT_PSG = "aapsev_it_psg"

    const val AAPSEV_RV = "aapsev_rv"
    const val AAPSEV_RV_IOS = "aapsev_rv_ios"
    const val AAPSEV_RV_PSG = "aapsev_rv_psg"

    /**
     * These base addresses end without a trailing slash, so a caller appending a path segment must
     * supply the separator itself.
     */
    const val ADMON_SERVER_PROD_URL = "https://prod.company-games.example/admon/rest"
    const val ADMON_SERVER_STAGING_URL = "https://staging.company-games.example/admon/rest"
    const val AD_SERVER_WEB_BASE = "https://company-web.example/misc_web_server"

    const val AD_PS_SERVER_WEB_BASE = "https://company-web.example/ps_core_web"

    const val ADMON_LIMITED_AD_TYPES_INIT_VAR1 = "admon_limited_ad_types_init_var1"
    const val ADMON_LIMITED_AD_TYPES_INIT_VAR2 = "admon_limited_ad_types_init_var2"

    /**
     * The values leave out the with_ads part of the constant names, so search by value when
     * looking for uses.
     */
    const val ADMON_WORD_MASTER_WITH_ADS_VAR1 = "admon_word_master_var1"
    const val ADMON_WORD_MASTER_WITH_ADS_VAR2 = "admon_word_master_var2"

    /**
     * These match the limited-ad-types pair above, with _country inserted before the variant
     * suffix.
     */
    const val ADMON_LIMITED_AD_TYPES_INIT_COUNTRY_VAR1 =
        "admon_limited_ad_types_init_country_var1"
    const val ADMON_LIMITED_AD_TYPES_INIT_COUNTRY_VAR2 =
        "admon_limited_ad_types_init_country_var2"

    const val BANNER_SURFACING_VAR1 = "banner_surfacing_var1"
    const val INTERSTITIAL_SURFACING_VAR1 = "interstitial_surfacing_var1"
    const val INTERSTITIAL_SURFACING_VAR2 = "interstitial_surfacing_var2"
    const val W2E_SURFACING_VAR1 = "w2e_surfacing_var1"
    const val W2E_SURFACING_VAR2 = "w2e_surfacing_var2"

    /**
     * Written as 10 * 60, this is evaluated at compile time to the Long 600, and its unit is
     * whatever the consuming code assumes.
     */
    const val AD_RUNTIME_RETRY_INTERVAL = 10 * 60L

    const val ARVC_VAR_1 = "arvc_var1"
    const val ARVC_VAR_1_IOS = "arvc_var1_ios"
    const val ARVC_VAR_2 = "arvc_var2"
    const val ARVC_VAR_2_IOS = "arvc_var2_ios"

    const val AMEC = "amec"

    const val ADMON_PAYER_RV_COOLDOWN_VAR_1 = "admon_payer_rv_cooldown_var1"
    const val ADMON_PAYER_RV_COOLDOWN_VAR_2 = "admon_payer_rv_cooldown_var2"

    /**
     * The names say VAR1 to VAR3, but the values end in set_1 to set_3.
     */
    const val ADMON_NO_ADS_PRICING_VAR1 = "admon_no_ads_pricing_set_1"
    const val ADMON_NO_ADS_PRICING_VAR2 = "admon_no_ads_pricing_set_2"
    const val ADMON_NO_ADS_PRICING_VAR3 = "admon_no_ads_pricing_set_3"

    const val ADMON_CUSTOM_ADAPTER_FLOW_SWITCH = "admon_custom_adapter_flow_switch"

    const val AD_PAYER_SCORE_CONTROLLER = "payerScore"

    const val AD_FIREBASE_CRASH_DATA_CONTROLLER = "firebaseCrashes"

    const val ADMON_MULTI_BANNER_SET1 = "admon_multi_banner_set1"
    const val ADMON_MULTI_BANNER_SET2 = "admon_multi_banner_set2"
    const val ADMON_MULTI_BANNER_SET3 = "admon_multi_banner_set3"

    const val ADMON_MULTI_W2E_SET1 = "admon_multi_w2e_set1"
    const val ADMON_MULTI_W2E_SET2 = "admon_multi_w2e_set2"
    const val ADMON_MULTI_W2E_SET3 = "admon_multi_w2e_set3"

    const val ADMON_W2E_MULTI_DEINIT = "admon_w2e_multi_deinit"

    const val ADMON_MULTI_INTER_SET1 = "admon_multi_inter_set1"
    const val ADMON_MULTI_INTER_SET2 = "admon_multi_inter_set2"
    const val ADMON_MULTI_INTER_SET3 = "admon_multi_inter_set3"

    const val ADMON_CONFIRMED_CLICK_SET1 = "admon_confirmed_click_set1"
    const val ADMON_CONFIRMED_CLICK_SET2 = "admon_confirmed_click_set2"

    const val ADMON_FORCE_CLOSE_W2E_SET1 = "admon_force_close_w2e_set1"
    const val ADMON_FORCE_CLOSE_W2E_SET2 = "admon_force_close_w2e_set2"

    const val ADMON_FORCE_CLOSE_INTER_SET1 = "admon_force_close_inter_set1"
    const val ADMON_FORCE_CLOSE_INTER_SET2 = "admon_force_close_inter_set2"

    const val ADMON_FORCE_CLOSE_INTER_MID_SET1 = "admon_force_close_inter_mid_set1"
    const val ADMON_FORCE_CLOSE_INTER_MID_SET2 = "admon_force_close_inter_mid_set2"

    const val ADMON_CACHING_INTER_SET1 = "admon_caching_inter_set1"
    const val ADMON_CACHING_INTER_SET2 = "admon_caching_inter_set2"
    const val ADMON_CACHING_INTER_SET3 = "admon_caching_inter_set3"

    const val AW2E_MULTI_BONUS_VAR_1 = "aw2e_multi_bonus_var1"
    const val AW2E_MULTI_BONUS_VAR_2 = "aw2e_multi_bonus_var2"

    /**
     * Each of the pairs below has a _var key and a control key whose value is shortened to _cont.
     */
    const val ADMON_ECA_W2E_VAR = "admon_eca_w2e_var"
    const val ADMON_ECA_W2E_CONTROL = "admon_eca_w2e_cont"

    const val ADMON_ECA_BANNER_VAR = "admon_eca_banner_var"
    const val ADMON_ECA_BANNER_CONTROL = "admon_eca_banner_cont"

    const val ADMON_ECA_INTER_VAR = "admon_eca_inter_var"
    const val ADMON_ECA_INTER_CONTROL = "admon_eca_inter_cont"

    const val ADMON_MULTIPLE_BANNER_VAR = "admon_multiple_banner_var"
    const val ADMON_MULTIPLE_BANNER_CONTROL = "admon_multiple_banner_cont"

    /**
     * The value writes appopen as one word, without the underscore the constant name has.
     */
    const val ADMON_APP_OPEN_VAR_1 = "admon_appopen_var1"
    const val ADMON_APP_OPEN_VAR_2 = "admon_appopen_var2"

    const val ADMON_BANNER_REQUEST_TRACKING_FRACTION =
        "admon_banner_request_tracking_fraction"

    const val ADMON_UID_INTEGRATION_VAR1 = "admon_uid_integration_var1"
    const val ADMON_UID_INTEGRATION_VAR2 = "admon_uid_integration_var2"

    const val ADMON_MULTIMED_VAR1 = "admon_multimed_var1"
    const val ADMON_MULTIMED_VAR2 = "admon_multimed_var2"
    const val ADMON_MULTIMED_VAR3 = "admon_multimed_var3"

    const val AMTUS = "amtus"

    /**
     * The control and variant keys each have a separate _ios form, four keys in all.
     */
    const val AMPCB_CONTROL = "ampcb_control"
    const val AMPCB_CONTROL_IOS = "ampcb_control_ios"

    const val AMPCB_VAR = "ampcb_var"
    const val AMPCB_VAR_IOS = "ampcb_var_ios"

    const val ADMON_AUDIO_ADS_VAR_1 = "admon_audio_var1"
    const val ADMON_AUDIO_ADS_VAR_1_IOS = "admon_audio_var1_ios"
    const val ADMON_AUDIO_ADS_VAR_2 = "admon_audio_var2"
    const val ADMON_AUDIO_ADS_VAR_2_IOS = "admon_audio_var2_ios"

    /**
     * Unlike the audio ads keys above, these two have no _ios counterparts.
     */
    const val ADMON_AUDIO_MEDIATION_VAR_1 = "admon_audio_mediation_var1"
    const val ADMON_AUDIO_MEDIATION_VAR_2 = "admon_audio_mediation_var2"

}

package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.GameSpecificConstants

/**
 * Game-specific configuration utility.
 * Manages game-specific configurations like AppLovin keys, ad units, and audio settings
 */
object GameSpecificUtil {

    /**
     * Gets a configuration value for the specified key from the game configuration map.
     *
     * This method retrieves platform-specific game configurations (Android/iOS) from
     * GameSpecificConstants and returns the value associated with the given key.
     * It validates the game map and the key before returning the value.
     *
     * @param key The configuration key to retrieve (e.g., "APPLOVIN_MAX_APP_KEY", "EVTAVIO_API_KEY")
     * @return The configuration value as a String, or empty string if not found/invalid
     */
    private fun getGameMapValue(key: String): String {
        // Any platform other than Android reads the iOS map, so a new platform would silently get
        // iOS values.
        val gameIdMap = if (MediationUtil.isAndroid()) {
            GameSpecificConstants.AD_GAME_CONFIG_ANDROID
        } else {
            GameSpecificConstants.AD_GAME_CONFIG_IOS
        }

        // The lookup is keyed by the configured gameId. A game id that is absent from the platform
        // map yields null here.
        val gameMap = gameIdMap[AdmonMediation.getInstance().getAdmonConfig().gameId()]
        // The non-null assertion below depends on this check rejecting a missing map. Failure
        // returns "" rather than throwing, so callers must treat "" as "not configured".
        if (!MediationUtil.isValidMap(gameMap)) {
            // Logger.e also sends an Exception to the config's exception logger, so a
            // misconfigured game reports once per lookup, not once per session.
            Logger.e(Logger.UTIL, "GameSpecificUtil: Invalid Game ID. gid - ${AdmonMediation.getInstance().getAdmonConfig().gameId()}")
            return ""
        }

        // This is checked separately from the final lookup so that an absent key produces its own
        // error log. The game-level check above has already passed at this point.
        if (!gameMap!!.containsKey(key)) {
            Logger.e(Logger.UTIL, "GameSpecificUtil: Key not found for Game ID. key - $key")
            return ""
        }

        // Falls back to "" when the key maps to a null value, which matches the not-found result.
        return gameMap[key] ?: ""
    }

    /**
     * Gets the game configuration name/identifier.
     *
     * @return The game configuration name string, or empty string if not configured
     */
    fun gameConfigString(): String {
        return getGameMapValue("CONFIG_NAME")
    }

    /**
     * Gets the AppLovin MAX SDK key.
     *
     * @return The AppLovin MAX application key, or empty string if not configured
     */
    fun maxAppKey(): String {
        // Each key string must match a key in GameSpecificConstants exactly. A misspelt key is not
        // a compile error: it returns "" and logs an error on every call.
        return getGameMapValue("APPLOVIN_MAX_APP_KEY")
    }

    /**
     * Gets the default AppLovin MAX banner ad unit ID.
     *
     * @return The default banner ad unit ID, or empty string if not configured
     */
    fun maxDefaultBannerAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_BANNER")
    }

    /**
     * Gets the default AppLovin MAX interstitial ad unit ID.
     *
     * @return The default interstitial ad unit ID, or empty string if not configured
     */
    fun maxDefaultInterstitialAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_INTERSTITIAL")
    }

    /**
     * Gets the default AppLovin MAX rewarded backfill ad unit ID.
     *
     * @return The default rewarded backfill ad unit ID, or empty string if not configured
     */
    fun maxDefaultRvBackfillAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_RV_BACKFILL")
    }

    /**
     * Gets the primary AppLovin MAX rewarded video ad unit ID.
     *
     * @return The primary rewarded video 1 ad unit ID, or empty string if not configured
     */
    fun maxDefaultRewardedVideo1AdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_VIDEO_1")
    }

    /**
     * Gets the secondary AppLovin MAX rewarded video ad unit ID.
     *
     * @return The secondary rewarded video 2 ad unit ID, or empty string if not configured
     */
    fun maxDefaultRewardedVideo2AdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_VIDEO_2")
    }

    /**
     * Gets the default AppLovin MAX App Open ad unit ID.
     *
     * @return The default App Open ad unit ID, or empty string if not configured
     */
    fun maxDefaultAppOpenAdUnit(): String {
        return getGameMapValue("APPLOVIN_MAX_APP_OPEN")
    }

    /**
     * Gets the Amazon Publisher Services (APS) app ID.
     *
     * @return The APS application ID, or empty string if not configured
     */
    fun maxApsAppId(): String {
        return getGameMapValue("APS_APP_ID")
    }

    /**
     * Gets the Amazon Publisher Services (APS) banner slot ID for phones.
     *
     * @return The APS banner slot ID for phones, or empty string if not configured
     */
    fun maxApsBannerPhoneSlotId(): String {
        return getGameMapValue("APS_BANNER_PHONE_SLOT_ID")
    }

    /**
     * Gets the Amazon Publisher Services (APS) banner slot ID for tablets.
     *
     * @return The APS banner slot ID for tablets, or empty string if not configured
     */
    fun maxApsBannerTabletSlotId(): String {
        return getGameMapValue("APS_BANNER_TABLET_SLOT_ID")
    }

    /**
     * Gets the Amazon Publisher Services (APS) video interstitial slot ID.
     *
     * @return The APS video interstitial slot ID, or empty string if not configured
     */
    fun maxApsVideoInterstitialSlotId(): String {
        return getGameMapValue("APS_VIDEO_INTERSTITIAL_SLOT_ID")
    }

    /**
     * Gets the Amazon Publisher Services (APS) rewarded video slot ID.
     *
     * @return The APS rewarded video slot ID, or empty string if not configured
     */
    fun maxApsRewardedVideoSlotId(): String {
        return getGameMapValue("APS_REWARDED_VIDEO_SLOT_ID")
    }

    // ===== AUDIO CONFIGURATION METHODS =====

    /**
     * Gets the audio ad UI setting.
     *
     * @return The audio ad UI setting, or empty string if not configured
     */
    fun audioAdUi(): String {
        return getGameMapValue("AUDIO_AD_UI")
    }

    /**
     * Gets the EvtaVio SDK API key.
     *
     * @return The EvtaVio API key, or empty string if not configured
     */
    fun evtaVioApiKey(): String {
        return getGameMapValue("EVTAVIO_API_KEY")
    }

    /**
     * Gets the Odeeo SDK application key.
     *
     * @return The Odeeo app key, or empty string if not configured
     */
    fun odeeoAppKey(): String {
        return getGameMapValue("ODEEO_APP_KEY")
    }

    /**
     * Gets the Odeeo production icon ad placement ID.
     *
     * @return The production Odeeo placement ID, or empty string if not configured
     */
    fun odeeoPlacementIdProd(): String {
        // The prod and staging placements are separate keys, and this method never chooses between
        // them. The caller decides which one to use.
        return getGameMapValue("ODEEO_ICON_AD_PLACEMENT_ID_PROD")
    }

    /**
     * Gets the Odeeo staging icon ad placement ID.
     *
     * @return The staging Odeeo placement ID, or empty string if not configured
     */
    fun odeeoPlacementIdStaging(): String {
        return getGameMapValue("ODEEO_ICON_AD_PLACEMENT_ID_STAGING")
    }

    /**
     * Gets the cohort identifier for the video ad infrastructure.
     *
     * @return The video cohort identifier string, or empty string if not configured
     */
    fun adInfraVideoCohort(): String {
        // The cohort and runtime key are read independently. Either one can be "" while the other
        // is set.
        return getGameMapValue("AD_INFRA_VIDEO_COHORT")
    }

    /**
     * Gets the runtime key for the video ad infrastructure.
     *
     * @return The video-specific runtime key, or empty string if not configured
     */
    fun adInfraVideoRuntimeKey(): String {
        return getGameMapValue("AD_INFRA_VIDEO_RUNTIME_KEY")
    }


}

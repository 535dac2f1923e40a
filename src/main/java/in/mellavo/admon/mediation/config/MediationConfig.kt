/*
 * Picks, for each ad format, an experiment variant, a user type and a list of ad unit ids, and
 * writes them all into AdmonMediation.instance.mediation.mediationData. Callers run updateConfig
 * first: it parses the "maxAds" runtime entry for this client into maxConfig, then fetches
 * experiment variants and drops any the app build cannot serve. They run updateSessionConfig next:
 * it ranks the user into a type per format, then resolves ad units from maxConfig for that variant
 * and type, falling back step by step down to built-in units. Every selection reads maxConfig
 * through !!, and updateSessionConfig sets it to null at the end.
 */
package `in`.mellavo.admon.mediation.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.ConfigHealth
import `in`.mellavo.admon.mediation.config.model.MaxConfig
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Internal: Manages mediation configurations
 * Updates UserConfig as well as AdUnitConfig
 */
class MediationConfig {

    /**
     * Starts as an empty MaxConfig so that lookups have an object to query even when the runtime
     * data is missing or fails to parse. parseJson fills it in place, and updateSessionConfig
     * nulls it once selection is done.
     */
    private var maxConfig: MaxConfig? = MaxConfig()

    /**
     * Parsing must come before the variant check, because updateUserVariant compares each variant
     * with build numbers held in maxConfig.
     */
    fun updateConfig(configDownloadManager: ConfigDownloadManager) {
        Logger.d("Config:", "MediationConfig: updateConfig")
        updateMaxConfig(configDownloadManager.getRuntimeArray("maxAds"))
        checkAndUpdateUserVariant()
    }

    /**
     * The array holds one object per client, indexed by applicationData.clientId. For example,
     * with 3 entries, clientId 2 picks the third object and clientId 3 is skipped, which leaves
     * maxConfig as it was.
     */
    private fun updateMaxConfig(maxAdsRuntimeData: JsonArray?) {
        Logger.d("Config:", "MediationConfig: updateMaxConfig")
        try {
            // isValidJSONArray is checked first, so the !! on the next operand only runs once that
            // check passes.
            if (MediationUtil.isValidJSONArray(maxAdsRuntimeData)
                    && (maxAdsRuntimeData!!.size > AdmonMediation.instance.applicationData.clientId)) {
                maxConfig!!.parseJson(maxAdsRuntimeData[AdmonMediation.instance.applicationData.clientId].jsonObject)
            }
        } catch (e: java.lang.Exception) {
            // Any exception thrown while indexing or parsing is logged and swallowed, so
            // updateConfig still goes on to the variant step with whatever maxConfig then holds.
            Logger.e("Config:", "MediationConfig: Could not parse client config", e)
        }
    }

    /**
     * Experiment names map to formats as follows: banner, interstitial, w2e for rewarded video,
     * and appopen. Each result is written into mediationData and then checked against the app
     * build by updateUserVariant.
     */
    private fun checkAndUpdateUserVariant() {
        Logger.d("Config:", "MediationConfig: checkAndUpdateUserVariant")

        AdmonMediation.instance.mediation.mediationData.bannerVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_banner_max")
        AdmonMediation.instance.mediation.mediationData.interstitialVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_max")
        AdmonMediation.instance.mediation.mediationData.videoVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_max")
        AdmonMediation.instance.mediation.mediationData.appOpenVariant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_appopen_max")

        updateUserVariant()
    }

    /**
     * Each of the four blocks has the same shape. Only a variant above 0 is checked, so 0 and
     * negative variants are kept as they are. A build number of -1 from getBuildNum, or one above
     * the running build, resets that format's variant to 0. For example, a variant needing build
     * 120 on build 118 becomes 0, while the same variant on build 120 is kept.
     */
    private fun updateUserVariant() {
        Logger.d("Config:", "MediationConfig: updateUserVariant")

        var variant = AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant
        if (variant > 0) {
            val maxBuildNum = maxConfig!!.bannerConfig.getBuildNum(variant)
            if (maxBuildNum == -1 || maxBuildNum > AdmonMediation.instance.applicationData.buildNumber) {
                AdmonMediation.instance.mediation.mediationData.bannerVariant = 0
            }
        }

        variant = AdmonMediation.instance.mediation.mediationData.userConfig.interstitialVariant
        if (variant > 0) {
            val maxBuildNum = maxConfig!!.interstitialConfig.getBuildNum(variant)
            if (maxBuildNum == -1 || maxBuildNum > AdmonMediation.instance.applicationData.buildNumber) {
                AdmonMediation.instance.mediation.mediationData.interstitialVariant = 0
            }
        }

        variant = AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant
        if (variant > 0) {
            val maxBuildNum = maxConfig!!.videoConfig.getBuildNum(variant)
            if (maxBuildNum == -1 || maxBuildNum > AdmonMediation.instance.applicationData.buildNumber) {
                AdmonMediation.instance.mediation.mediationData.videoVariant = 0
            }
        }

        variant = AdmonMediation.instance.mediation.mediationData.userConfig.appOpenVariant
        if (variant > 0) {
            val maxBuildNum = maxConfig!!.appOpenConfig.getBuildNum(variant)
            if (maxBuildNum == -1 || maxBuildNum > AdmonMediation.instance.applicationData.buildNumber) {
                AdmonMediation.instance.mediation.mediationData.appOpenVariant = 0
            }
        }
    }

    /**
     * A null feature controller returns at once, leaving every selection and maxConfig untouched.
     * The user type must be chosen before ad units, because each ad-unit method switches on the
     * user type the first step stored.
     */
    fun updateSessionConfig(featureInstance: FeatureControllerInterface?) {
        if (featureInstance == null) {
            return
        }
        checkAndUpdateUserType(featureInstance)
        updateAdUnitConfig(featureInstance)
        Logger.d("Config:", "MediationConfig: Config Selected: " + AdmonMediation.instance.mediation.mediationData.userConfig)

        // Nothing in this class assigns maxConfig again. After this line, any call that reaches a
        // maxConfig!! dereference throws NullPointerException, so the lookups above work only for
        // the first session selection.
        maxConfig = null

        // Runs after maxConfig is dropped, so it sees only the final userConfig and not the parsed
        // runtime data.
        ConfigHealth.checkConfigOpted(AdmonMediation.instance.mediation.mediationData.userConfig)
    }

    private fun checkAndUpdateUserType(featureInstance: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateUserType")
        checkAndUpdateBannerUserType(featureInstance)
        checkAndUpdateInterstitialUserType(featureInstance)
        checkAndUpdateVideoUserType(featureInstance)
        checkAndUpdateAppOpenUserType(featureInstance)
    }

    /**
     * With no valid order string for the variant, the banner user type is left as it was.
     * Base-default eligibility wins outright and gives "bd", upgraded to "bd_dt" when the DT build
     * check also passes. Otherwise the order string lists levels separated by "^", and they are
     * tried from left to right. For "pc^ec_dt", price ceiling is tried before early cohort with
     * DT. A level name no branch knows changes nothing, and the loop moves on to the next one.
     */
    private fun checkAndUpdateBannerUserType(featureInstance: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateBannerUserType")
        val variant = AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant
        val order = maxConfig!!.bannerConfig.getOrder(variant)
        if (MediationUtil.isValidString(order)) {
            if (featureInstance.getBaseDefaultEligibility(variant, maxConfig!!.bannerConfig.getBuildNum(variant))) {
                AdmonMediation.instance.mediation.mediationData.bannerUserType = "bd"
                if (featureInstance.getDTBuildBannerEligibility(variant)) {
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = "bd_dt"
                }
            } else {
                // The caret is escaped because split takes a regex. dropLastWhile removes trailing
                // empty pieces, so "ec^pc^" gives two levels, but an empty piece in the middle
                // such as "ec^^pc" stays and matches no branch.
                val levels = order!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (level in levels) {
                    when (level) {
                        "ec_dt" -> {
                            if (featureInstance.getEarlyCohortBannerEligibility(variant) && featureInstance.getDTBuildBannerEligibility(variant)) {
                                AdmonMediation.instance.mediation.mediationData.bannerUserType = "ec_dt"
                            }
                        }
                        "pc_dt" -> {
                            if (featureInstance.priceCeilingBannerEligibility && featureInstance.getDTBuildBannerEligibility(variant)) {
                                AdmonMediation.instance.mediation.mediationData.bannerUserType = "pc_dt"
                            }
                        }
                        "d_dt" -> {
                            if (featureInstance.getDTBuildBannerEligibility(variant)) {
                                AdmonMediation.instance.mediation.mediationData.bannerUserType = "d_dt"
                            }
                        }
                        "ec" -> {
                            if (featureInstance.getEarlyCohortBannerEligibility(variant)) {
                                AdmonMediation.instance.mediation.mediationData.bannerUserType = "ec"
                            }
                        }
                        "pc" -> {
                            if (featureInstance.priceCeilingBannerEligibility) {
                                AdmonMediation.instance.mediation.mediationData.bannerUserType = "pc"
                            }
                        }
                    }
                    // The loop stops at the first level after which userConfig.bannerUserType no
                    // longer reads "d". While it still reads "d", the next level is tried.
                    if (AdmonMediation.instance.mediation.mediationData.userConfig.bannerUserType != "d") {
                        break
                    }
                }
            }
        }
    }

    /**
     * Works like the banner ranking, but the only levels are "ec_dt", "d_dt" and "ec". A "pc"
     * level here falls through without effect.
     */
    private fun checkAndUpdateInterstitialUserType(featureInstance: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateInterstitialUserType")
        val variant = AdmonMediation.instance.mediation.mediationData.userConfig.interstitialVariant
        val order = maxConfig!!.interstitialConfig.getOrder(variant)

        if (MediationUtil.isValidString(order)) {
            if (featureInstance.getBaseDefaultEligibility(variant, maxConfig!!.interstitialConfig.getBuildNum(variant))) {
                AdmonMediation.instance.mediation.mediationData.interstitialUserType = "bd"
                if (featureInstance.getDTBuildInterstitialEligibility(variant)) {
                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = "bd_dt"
                }
            } else {
                val levels = order!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (levelEntry in levels) {
                    // Only the text before the first dot names the level, so "ec_dt.2" is matched
                    // as "ec_dt". An entry of "." splits into empty pieces that dropLastWhile
                    // removes, firstOrNull then returns null, and the level becomes "".
                    val level = levelEntry.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.firstOrNull() ?: ""
                    // Empty level names are skipped without reaching the break check, so the loop
                    // always moves past them.
                    if (MediationUtil.isValidString(level)) {
                        when (level) {
                            "ec_dt" -> {
                                if (featureInstance.getEarlyCohortInterstitialEligibility(variant) && featureInstance.getDTBuildInterstitialEligibility(variant)) {
                                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = "ec_dt"
                                }
                            }
                            "d_dt" -> {
                                if (featureInstance.getDTBuildInterstitialEligibility(variant)) {
                                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = "d_dt"
                                }
                            }
                            "ec" -> {
                                if (featureInstance.getEarlyCohortInterstitialEligibility(variant)) {
                                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = "ec"
                                }
                            }
                        }
                        if (AdmonMediation.instance.mediation.mediationData.userConfig.interstitialUserType != "d") {
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Same ranking as interstitial, with levels "ec_dt", "d_dt" and "ec" read from videoConfig.
     * The raw caret-split entry is matched, with no dot suffix stripped.
     */
    private fun checkAndUpdateVideoUserType(featureInstance: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateVideoUserType")
        val variant = AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant
        val order = maxConfig!!.videoConfig.getOrder(variant)
        if (MediationUtil.isValidString(order)) {
            if (featureInstance.getBaseDefaultEligibility(variant, maxConfig!!.videoConfig.getBuildNum(variant))) {
                AdmonMediation.instance.mediation.mediationData.videoUserType = "bd"
                if (featureInstance.getDTBuildVideoEligibility(variant)) {
                    AdmonMediation.instance.mediation.mediationData.videoUserType = "bd_dt"
                }
            } else {
                val levels = order!!.split("\\^".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (level in levels) {
                    when (level) {
                        "ec_dt" -> {
                            if (featureInstance.getEarlyCohortVideoEligibility(variant) && featureInstance.getDTBuildVideoEligibility(variant)) {
                                AdmonMediation.instance.mediation.mediationData.videoUserType = "ec_dt"
                            }
                        }
                        "d_dt" -> {
                            if (featureInstance.getDTBuildVideoEligibility(variant)) {
                                AdmonMediation.instance.mediation.mediationData.videoUserType = "d_dt"
                            }
                        }
                        "ec" -> {
                            if (featureInstance.getEarlyCohortVideoEligibility(variant)) {
                                AdmonMediation.instance.mediation.mediationData.videoUserType = "ec"
                            }
                        }
                    }
                    if (AdmonMediation.instance.mediation.mediationData.userConfig.videoUserType != "d") {
                        break
                    }
                }
            }
        }
    }

    /**
     * App open has no ordered levels. The valid order string only gates the base-default check,
     * and "bd" is the only type this method can assign.
     */
    private fun checkAndUpdateAppOpenUserType(featureInstance: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: checkAndUpdateAppOpenUserType")
        val variant = AdmonMediation.instance.mediation.mediationData.userConfig.appOpenVariant
        val order = maxConfig!!.appOpenConfig.getOrder(variant)
        if (MediationUtil.isValidString(order) && featureInstance.getBaseDefaultEligibility(variant, maxConfig!!.appOpenConfig.getBuildNum(variant))) {
            AdmonMediation.instance.mediation.mediationData.appOpenUserType = "bd"
        }
    }

    /**
     * Rewarded backfill units are resolved from interstitialConfig, yet they are keyed by the
     * video variant and video user type, and gated by the interstitial enable flag.
     */
    private fun updateAdUnitConfig(featureInstance: FeatureControllerInterface) {
        Logger.d("Config:", "MediationConfig: updateAdUnitConfig")
        updateBannerAdUnitConfig(featureInstance)
        updateInterstitialAdUnitConfig(featureInstance)
        updateRvBackfillAdUnitConfig()
        updateVideoAdUnitConfig()
        updateAppOpenAdUnitConfig()
    }

    /**
     * Resolution falls through tiers. First comes the list for the user type. A DT type with an
     * empty list drops to its non-DT list and downgrades the stored type, for example "ec_dt" to
     * "ec". If that is still empty, the default list is used and the type is set to "d". Last
     * comes a single built-in unit.
     */
    private fun updateBannerAdUnitConfig(featureInstance: FeatureControllerInterface) {
        if (!AdmonMediation.instance.admonConfig.mediationBannerEnabled()) {
            return
        }
        Logger.d("Config:", "MediationConfig: updateBannerAdUnitConfig")
        val variant = AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant
        val userType = AdmonMediation.instance.mediation.mediationData.userConfig.bannerUserType
        var adUnits: List<String>? = null
        when (userType) {
            "d_dt" ->
                adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getDefaultDTConfig(variant))
            "pc" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getPriceCeilingConfig(variant))
            }
            "pc_dt" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getPriceCeilingDTConfig(variant))
                if (adUnits == null) {
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = "pc"
                    adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getPriceCeilingConfig(variant))
                }
            }
            "ec" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getEarlyCohortConfig(variant))
            }
            "ec_dt" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getEarlyCohortDTConfig(variant))
                if (adUnits == null) {
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = "ec"
                    adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getEarlyCohortConfig(variant))
                }
            }
            "bd" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getBaseDefaultConfig(variant))
            }
            "bd_dt" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getBaseDefaultDTConfig(variant))
                if (adUnits == null) {
                    AdmonMediation.instance.mediation.mediationData.bannerUserType = "bd"
                    adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getBaseDefaultConfig(variant))
                }
            }
        }
        // This also covers a type no case matches, such as "d" itself, and any tier whose list
        // failed validation.
        if (adUnits == null) {
            AdmonMediation.instance.mediation.mediationData.bannerUserType = "d"
            adUnits = validateAdUnitConfig(maxConfig!!.bannerConfig.getDefaultConfig(variant))
        }
        // Reached only when even the variant's default list is invalid, so the banner list handed
        // on always has at least one entry.
        if (!MediationUtil.isValidList(adUnits)) {
            adUnits = ArrayList(listOf(GameSpecificUtil.maxDefaultBannerAdUnit()))
        }

        //If selective feature is enabled then we need to modify based on logic, else return -1 value by default
        val returnSlots = if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            //Below phase 1, return existing adUnits
            //If phase 1 or 2, return first ad unit
            //If phase 3 or above, do not return any ad unit
            val phase = AdmonMediation.instance.featureController.limitedAdTypesInit.currentPhase
            // In returnSlots, -1 means keep every ad unit, 0 means keep none and 1 means keep only
            // the first. For banner, phase 3 or higher gives 0, phases 1 and 2 give 1, and lower
            // phases give -1.
            if (phase >= 3) {
                0
            } else if (phase >= 1) {
                1
            } else {
                -1
            }
        } else {
            -1
        }

        //Crashes bounce calculate
        val initializeSize: Int
        val deInitializeSize: Int
        // Worked numbers: with multiple banners allowed, a max count of 3, four units and
        // returnSlots 1, init is min(1,3)=1 and deInit is min(4,3)-1=2. With the feature off,
        // returnSlots is -1, so a single-banner user gets init -1 and deInit 1-(-1)=2.
        if (featureInstance.multipleBannerEligibility) {
            initializeSize = Math.min(returnSlots, featureInstance.multipleBannerMaxAdUnitCount)
            deInitializeSize = Math.min(adUnits!!.size, featureInstance.multipleBannerMaxAdUnitCount) - initializeSize
        } else {
            initializeSize = Math.min(returnSlots, 1)
            deInitializeSize = 1 - initializeSize
        }
        val overshoot = AdmonMediation.instance.featureController.limitedAdTypesInit.trackO
        val strikes = AdmonMediation.instance.featureController.limitedAdTypesInit.trackS
        val init = "$initializeSize@$variant"
        val deInit = "$deInitializeSize@$variant"
        // The counts are sent as "count@variant" strings, for example "1@4" and "2@4" for variant
        // 4, next to the overshoot and strike values from limitedAdTypesInit.
        AdmonMediation.instance.mediation.track("ad_crashes_bounce", "banner", "selective_de_init", overshoot, init, deInit, strikes)


        // take(0) stores an empty list and take(1) stores only the first unit. Neither slices past
        // the list, so a short list is kept whole.
        if (returnSlots == -1) {
            AdmonMediation.instance.mediation.mediationData.bannerAdUnit = adUnits!!
        } else {
            AdmonMediation.instance.mediation.mediationData.bannerAdUnit = adUnits!!.take(returnSlots)
        }
    }

    /**
     * Uses the same tiered fallback as banner, over the interstitial-specific getters from
     * interstitialConfig, ending with one built-in interstitial unit.
     */
    private fun updateInterstitialAdUnitConfig(featureInstance: FeatureControllerInterface) {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }
        Logger.d("Config:", "MediationConfig: updateInterstitialAdUnitConfig")
        val variant = AdmonMediation.instance.mediation.mediationData.userConfig.interstitialVariant
        val userType = AdmonMediation.instance.mediation.mediationData.userConfig.interstitialUserType
        var adUnits: List<String>? = null
        when (userType) {
            "d_dt" ->
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItDefaultDTConfig(variant))
            "pc" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItPriceCeilingConfig(variant))
            }
            "pc_dt" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItPriceCeilingDTConfig(variant))
                if (adUnits == null) {
                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = "pc"
                    adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItPriceCeilingConfig(variant))
                }
            }
            "ec" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItEarlyCohortConfig(variant))
            }
            "ec_dt" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItEarlyCohortDTConfig(variant))
                if (adUnits == null) {
                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = "ec"
                    adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItEarlyCohortConfig(variant))
                }
            }
            "bd" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItBaseDefaultConfig(variant))
            }
            "bd_dt" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItBaseDefaultDTConfig(variant))
                if (adUnits == null) {
                    AdmonMediation.instance.mediation.mediationData.interstitialUserType = "bd"
                    adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItBaseDefaultConfig(variant))
                }
            }
        }
        if (adUnits == null) {
            AdmonMediation.instance.mediation.mediationData.interstitialUserType = "d"
            adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getItDefaultConfig(variant))
        }
        if (!MediationUtil.isValidList(adUnits)) {
            adUnits = ArrayList(listOf(GameSpecificUtil.maxDefaultInterstitialAdUnit()))
        }

        //If selective feature is enabled then we need to modify based on logic, else return -1 value by default
        val returnSlots = if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            //If phase 1 with strength below 2 or below phase 1, return existing
            //If phase 1 with strength 2 or more, or phase 2 or 3, return first ad unit
            //If phase 4 or above, do not return any ad unit
            val phase = AdmonMediation.instance.featureController.limitedAdTypesInit.currentPhase
            // In Kotlin && binds tighter than ||, so this reads as (phase 1 with strength at least
            // 2) or phase at least 2. Worked cases: phase 1 with strength 1 gives -1, phase 1 with
            // strength 2 gives 1, phase 3 gives 1, and phase 4 gives 0 from the branch above.
            if (phase >= 4) {
                0
            } else if (phase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.phase1Strength >= 2 || phase >= 2) {
                1
            } else {
                -1
            }
        } else {
            -1
        }

        //Crashes bounce calculate
        val initializeSize: Int
        val deInitializeSize: Int
        // The limit on counted units comes from ITCachingV3MaxAdUnitCount when that eligibility
        // holds. Otherwise a single unit is assumed, as in the banner case.
        if (featureInstance.ITCachingV3Eligibility) {
            initializeSize = Math.min(returnSlots, featureInstance.ITCachingV3MaxAdUnitCount)
            deInitializeSize = Math.min(adUnits!!.size, featureInstance.ITCachingV3MaxAdUnitCount) - initializeSize
        } else {
            initializeSize = Math.min(returnSlots, 1)
            deInitializeSize = 1 - initializeSize
        }
        val overshoot = AdmonMediation.instance.featureController.limitedAdTypesInit.trackO
        val strikes = AdmonMediation.instance.featureController.limitedAdTypesInit.trackS
        val init = "$initializeSize@$variant"
        val deInit = "$deInitializeSize@$variant"
        AdmonMediation.instance.mediation.track("ad_crashes_bounce", "interstitial", "selective_de_init", overshoot, init, deInit, strikes)


        if (returnSlots == -1) {
            AdmonMediation.instance.mediation.mediationData.interstitialAdUnit = adUnits!!
        } else {
            AdmonMediation.instance.mediation.mediationData.interstitialAdUnit = adUnits!!.take(returnSlots)
        }
    }

    /**
     * Unlike the other formats, a fallback here never rewrites the video user type, and no
     * tracking event is sent. "pc" and "pc_dt" types fall straight through to the default backfill
     * list.
     */
    private fun updateRvBackfillAdUnitConfig() {
        if (!AdmonMediation.instance.admonConfig.mediationInterstitialEnabled()) {
            return
        }
        Logger.d("Config:", "MediationConfig: updateRvBackfillAdUnitConfig")
        val variant = AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant
        val userType = AdmonMediation.instance.mediation.mediationData.userConfig.videoUserType
        var adUnits: List<String>? = null
        when (userType) {
            "d_dt" ->
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbDefaultDTConfig(variant))
            "bd" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbBaseDefaultConfig(variant))
            }
            "bd_dt" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbBaseDefaultDTConfig(variant))
                if (adUnits == null) {
                    adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbBaseDefaultConfig(variant))
                }
            }
            "ec" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbEarlyCohortConfig(variant))
            }
            "ec_dt" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbEarlyCohortDTConfig(variant))
                if (adUnits == null) {
                    adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbEarlyCohortConfig(variant))
                }
            }
        }
        if (adUnits == null) {
            adUnits = validateAdUnitConfig(maxConfig!!.interstitialConfig.getRvbDefaultConfig(variant))
        }
        if (!MediationUtil.isValidList(adUnits)) {
            adUnits = ArrayList(listOf(GameSpecificUtil.maxDefaultRvBackfillAdUnit()))
        }

        //If selective feature is enabled then we need to modify based on logic, else return -1 value by default
        val returnSlots = if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            //If phase 1 with strength below 3 or below phase 1, return existing
            //If phase 1 with strength 3 or more, or phase 2 or above, do not return any ad unit
            val phase = AdmonMediation.instance.featureController.limitedAdTypesInit.currentPhase
            // Backfill is never trimmed to one unit. It is either kept whole (-1) or emptied (0).
            // Phase 1 needs strength 3 here, compared with 2 for interstitial, while any phase of
            // 2 or higher empties it.
            if (phase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.phase1Strength >= 3 || phase >= 2) {
                0
            } else {
                -1
            }
        } else {
            -1
        }
        if (returnSlots == -1) {
            AdmonMediation.instance.mediation.mediationData.rvBackfillAdUnit = adUnits!!
        } else {
            AdmonMediation.instance.mediation.mediationData.rvBackfillAdUnit = adUnits!!.take(returnSlots)
        }
    }

    /**
     * The same tiers as banner, read from videoConfig, without price-ceiling types. When even the
     * default list is invalid, two built-in rewarded units are used instead of one.
     */
    private fun updateVideoAdUnitConfig() {
        if (!AdmonMediation.instance.admonConfig.mediationRewardedVideoEnabled()) {
            return
        }
        Logger.d("Config:", "MediationConfig: updateVideoAdUnitConfig")
        val variant = AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant
        val userType = AdmonMediation.instance.mediation.mediationData.userConfig.videoUserType
        var adUnits: List<String>? = null
        when (userType) {
            "d_dt" ->
                adUnits = validateAdUnitConfig(maxConfig!!.videoConfig.getDefaultDTConfig(variant))
            "ec" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.videoConfig.getEarlyCohortConfig(variant))
            }
            "ec_dt" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.videoConfig.getEarlyCohortDTConfig(variant))
                if (adUnits == null) {
                    AdmonMediation.instance.mediation.mediationData.videoUserType = "ec"
                    adUnits = validateAdUnitConfig(maxConfig!!.videoConfig.getEarlyCohortConfig(variant))
                }
            }
            "bd" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.videoConfig.getBaseDefaultConfig(variant))
            }
            "bd_dt" -> {
                adUnits = validateAdUnitConfig(maxConfig!!.videoConfig.getBaseDefaultDTConfig(variant))
                if (adUnits == null) {
                    AdmonMediation.instance.mediation.mediationData.videoUserType = "bd"
                    adUnits = validateAdUnitConfig(maxConfig!!.videoConfig.getBaseDefaultConfig(variant))
                }
            }
        }
        if (adUnits == null) {
            AdmonMediation.instance.mediation.mediationData.videoUserType = "d"
            adUnits = validateAdUnitConfig(maxConfig!!.videoConfig.getDefaultConfig(variant))
        }
        if (!MediationUtil.isValidList(adUnits)) {
            adUnits = listOf(GameSpecificUtil.maxDefaultRewardedVideo1AdUnit(), GameSpecificUtil.maxDefaultRewardedVideo2AdUnit())
        }

        //If selective feature is enabled then we need to modify based on logic, else return -1 value by default
        val returnSlots = if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            //If phase 1 with strength below 2 or below phase 1, return existing
            //If phase 1 with strength 2 or more, or phase 2 or above, return first ad unit
            val phase = AdmonMediation.instance.featureController.limitedAdTypesInit.currentPhase
            // Rewarded video is never emptied by phase. The most it is cut to is its first unit.
            if (phase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.phase1Strength >= 2 || phase >= 2) {
                1
            } else {
                -1
            }
        } else {
            -1
        }
        //Crashes bounce calculate
        val overshoot = AdmonMediation.instance.featureController.limitedAdTypesInit.trackO
        val strikes = AdmonMediation.instance.featureController.limitedAdTypesInit.trackS
        // Both counts come straight from returnSlots. With two units and returnSlots 1, the
        // strings are "1@v" and "1@v". With the feature off, returnSlots is -1, giving "-1@v" and
        // "3@v".
        val init = "$returnSlots@$variant"
        val deInit = "${adUnits!!.size - returnSlots}@$variant"
        AdmonMediation.instance.mediation.track("ad_crashes_bounce", "w2e", "selective_de_init", overshoot, init, deInit, strikes)


        if (returnSlots == -1) {
            AdmonMediation.instance.mediation.mediationData.videoAdUnit = adUnits
        } else {
            AdmonMediation.instance.mediation.mediationData.videoAdUnit = adUnits.take(returnSlots)
        }
    }

    /**
     * Only the "bd" user type has a dedicated list, and every other case goes to the variant
     * default and then one built-in unit. The stored user type is never changed here.
     */
    private fun updateAppOpenAdUnitConfig() {
        if (!AdmonMediation.instance.admonConfig.mediationAppOpenEnabled()) {
            return
        }
        Logger.d("Config:", "MediationConfig: updateAppOpenAdUnitConfig")
        val variant = AdmonMediation.instance.mediation.mediationData.userConfig.appOpenVariant
        var adUnits: List<String>? = null
        if (AdmonMediation.instance.mediation.mediationData.userConfig.appOpenUserType == "bd") {
            adUnits = validateAdUnitConfig(maxConfig!!.appOpenConfig.getBaseDefaultConfig(variant))
        }
        if (adUnits == null) {
            adUnits = validateAdUnitConfig(maxConfig!!.appOpenConfig.getDefaultConfig(variant))
        }
        if (!MediationUtil.isValidList(adUnits)) {
            adUnits = ArrayList(listOf(GameSpecificUtil.maxDefaultAppOpenAdUnit()))
        }

        //If selective feature is enabled then we need to modify based on logic, else return -1 value by default
        val returnSlots = if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled) {
            //If phase 1 with strength below 2 or below phase 1, return existing
            //If phase 1 with strength 2 or more, or phase 2 or 3, return first ad unit
            //If phase 4 or above, do not return any ad unit
            val phase = AdmonMediation.instance.featureController.limitedAdTypesInit.currentPhase
            // The thresholds match interstitial: phase 4 or higher gives 0, phase 1 with strength
            // at least 2 or phases 2 and 3 give 1, and everything else gives -1.
            if (phase >= 4) {
                0
            } else if (phase == 1 && AdmonMediation.instance.featureController.limitedAdTypesInit.phase1Strength >= 2 || phase >= 2) {
                1
            } else {
                -1
            }
        } else {
            -1
        }
        //Crashes bounce calculate
        val overshoot = AdmonMediation.instance.featureController.limitedAdTypesInit.trackO
        val strikes = AdmonMediation.instance.featureController.limitedAdTypesInit.trackS
        val init = "$returnSlots@$variant"
        // With one unit and returnSlots 1, the strings are "1@v" and "0@v". With the feature off,
        // they are "-1@v" and "2@v".
        val deInit = "${adUnits!!.size - returnSlots}@$variant"
        AdmonMediation.instance.mediation.track("ad_crashes_bounce", "app_open", "selective_de_init", overshoot, init, deInit, strikes)


        if (returnSlots == -1) {
            AdmonMediation.instance.mediation.mediationData.appOpenAdUnit = adUnits
        } else {
            AdmonMediation.instance.mediation.mediationData.appOpenAdUnit = adUnits.take(returnSlots)
        }
    }

    /**
     * Turns a list that MediationUtil.isValidList rejects into null, so that callers can chain
     * their fallback tiers with simple null checks.
     */
    private fun validateAdUnitConfig(adUnits: List<String>?): List<String>? {
        return if (MediationUtil.isValidList(adUnits)) adUnits else null
    }

    /**
     * The variant getters read userConfig, whereas checkAndUpdateUserVariant writes to
     * mediationData's own variant properties.
     */
    val bannerVariant: Int
        get() = AdmonMediation.instance.mediation.mediationData.userConfig.bannerVariant

    val interstitialVariant: Int
        get() = AdmonMediation.instance.mediation.mediationData.userConfig.interstitialVariant

    val videoVariant: Int
        get() = AdmonMediation.instance.mediation.mediationData.userConfig.videoVariant

    /**
     * The ad unit getters read through mediationData.adUnitConfig, while the update methods above
     * assign mediationData properties such as bannerAdUnit.
     */
    val bannerAdUnit: List<String>
        get() = AdmonMediation.instance.mediation.mediationData.adUnitConfig.bannerAdUnit

    val interstitialAdUnit: List<String>
        get() = AdmonMediation.instance.mediation.mediationData.adUnitConfig.interstitialAdUnit

    val rvBackfillAdUnit: List<String>
        get() = AdmonMediation.instance.mediation.mediationData.adUnitConfig.rvBackfillAdUnit

    val videoAdUnit: List<String>
        get() = AdmonMediation.instance.mediation.mediationData.adUnitConfig.videoAdUnit

    val appOpenAdUnit: List<String>
        get() = AdmonMediation.instance.mediation.mediationData.adUnitConfig.appOpenAdUnit

}

/*
 * Restricts which ad unit IDs are accepted during a session, based on an experiment variant.
 * updateEligibility turns the feature on for any variant other than 0. getSessionAdUnitIds then
 * fills four per-format lists from mediation config, drops blank IDs and returns them joined into
 * one list. checkAndVerifyAdUnit accepts only IDs found in those lists, so the lists must be
 * filled before it is called. sendTracking reports the mode and the lists. The lists are appended
 * to on every getSessionAdUnitIds call and never cleared, so repeated calls add duplicates.
 */
package `in`.mellavo.admon.mediation.max.feature.selectiveInit

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick.ConfirmedClickController
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger

class SelectiveInit: FeatureInterface {
    /**
     * Set only by updateEligibility; while false, checkAndVerifyAdUnit accepts every ad unit ID.
     */
    private var isFeatureEnabled = false

    /**
     * Per-format allow lists, filled by getSessionAdUnitIds and read by checkAndVerifyAdUnit and
     * sendTracking.
     */
    private val bannerAdUnitIds = mutableListOf<String>()
    private val interstitialAdUnitIds = mutableListOf<String>()
    private val rewardedVideoAdUnitIds = mutableListOf<String>()
    private val appOpenAdUnitIds = mutableListOf<String>()

    override fun loadRuntime(): Boolean {
        return true
    }

    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: initialize")
        updateEligibility()
    }

    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: updateEligibility")
        // Variant 0 leaves the feature off and skips the eligibility log; any other variant
        // enables it.
        if (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_selective_init") == 0) return
        // log eligibility
        FeatureHealth.checkEligibility("SelectiveInit", true, "", "")

        isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "SelectiveInit: feature enabled")
    }

    fun isFeatureEnabled(): Boolean {
        return isFeatureEnabled
    }

    fun getSessionAdUnitIds(): List<String> {
        val mediationConfig = AdmonMediation.instance.mediation.mediationConfig
        var adUnitIds: List<String> = mediationConfig.bannerAdUnit
        val maxController: MaxController? =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker?.maxController
        val confirmedClick: ConfirmedClickController? =
            maxController?.maxFeatureControllerInstance?.confirmedClick
        if (confirmedClick != null) {
            // With confirmed click on and its alternate unit active, that one unit replaces the
            // configured banners; for example, config banners [A, B] become [Alt].
            if (confirmedClick.isFeatureEnabled() && confirmedClick.isAlternateAdUnitActive()) {
                adUnitIds = listOf(confirmedClick.getAlternateAdUnit())
            }
        }
        // default settings for main banner - from mediation config or confirmed click's alternateAdUnit
        bannerAdUnitIds.addAll(adUnitIds)
        // Removes empty and whitespace-only IDs so that blank config entries never count as
        // allowed units.
        bannerAdUnitIds.removeAll { it.trim().length == 0 }

        // default settings for rewarded video - from mediation config & rew backfill
        rewardedVideoAdUnitIds.addAll(mediationConfig.videoAdUnit)
        // Rewarded backfill units share the rewarded list, so they are accepted alongside the main
        // rewarded units.
        rewardedVideoAdUnitIds.addAll(mediationConfig.rvBackfillAdUnit)
        rewardedVideoAdUnitIds.removeAll { it.trim().length == 0 }

        interstitialAdUnitIds.addAll(mediationConfig.interstitialAdUnit)
        interstitialAdUnitIds.removeAll { it.trim().length == 0 }

        // default settings for ao
        appOpenAdUnitIds.addAll(mediationConfig.appOpenAdUnit)
        appOpenAdUnitIds.removeAll { it.trim().length == 0 }

        // process and return the list
        val sessionAdUnitIds = mutableListOf<String>()
        // The result is ordered banner, interstitial, rewarded, then app open, and an ID listed
        // under two formats appears twice.
        sessionAdUnitIds.addAll(bannerAdUnitIds)
        sessionAdUnitIds.addAll(interstitialAdUnitIds)
        sessionAdUnitIds.addAll(rewardedVideoAdUnitIds)
        sessionAdUnitIds.addAll(appOpenAdUnitIds)
        return sessionAdUnitIds
    }

    fun checkAndVerifyAdUnit(adUnitId: String): Boolean {
        // When the feature is disabled there is no filtering, and every ID passes.
        if (!isFeatureEnabled()) return true
        var status = true
        // check in banner,interstitial,reward,ao ad unit ids
        if (!bannerAdUnitIds.contains(adUnitId) && !interstitialAdUnitIds.contains(adUnitId) && !rewardedVideoAdUnitIds.contains(
                adUnitId
            ) && !appOpenAdUnitIds.contains(adUnitId)
        ) {
            status = false
        }
        // track the result
        if (!status) {
            AdmonMediation.instance.mediation.trackDebug("SelectiveInit", "skip", adUnitId, "", "", "")
        }
        return status
    }

    fun sendTracking() {
        // Gated by the config flag, not by the experiment variant behind isFeatureEnabled, so
        // "normal_init" is still reported when the variant is 0.
        if (!AdmonMediation.instance.admonConfig.featureSelectiveInitEnabled()) {
            return
        }
        val action = if (isFeatureEnabled()) "selective_init" else "normal_init"
        // Each list is joined with "@", so [A, B] becomes "A@B" and an empty list gives an empty
        // field.
        val bannerAdUnits = bannerAdUnitIds.joinToString("@")
        val interstitialAdUnits = interstitialAdUnitIds.joinToString("@")
        val rvAdUnits = rewardedVideoAdUnitIds.joinToString("@")
        val maxController =
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController
        val surfacingAppOpen = maxController?.maxFeatureControllerInstance?.surfacingAppOpen
        val appOpenAdUnits =
            if (surfacingAppOpen != null && surfacingAppOpen.isAppOpenAdsEligibleInTheSession()) {
                appOpenAdUnitIds.joinToString("@")
            } else {
                ""
            }
        AdmonMediation.instance.mediation.trackAd(
            "selective_init", action, bannerAdUnits, interstitialAdUnits, rvAdUnits, appOpenAdUnits
        )
    }
}

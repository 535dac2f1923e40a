/*
 * Drives the multiple-banner feature: initialize loads the runtime from two config keys, checks
 * user eligibility and, only for an enabled user, settles whether tracking fires. The exposed
 * limits and intervals read straight from MultipleBannerRuntime, so they return its defaults until
 * a load succeeds. Runtime and eligibility outcomes are reported to FeatureHealth, and the
 * tracking decision lives in the shared mediationData so it carries over between calls.
 */
package `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MultipleBanner : FeatureInterface {
    private var isFeatureEnabled = false
    fun isFeatureEnabled() = isFeatureEnabled
    private val multipleBannerRuntime = MultipleBannerRuntime()
    override suspend fun initialize() {
        Logger.d(LOG_TAG, "MultipleBanner: initialize")
        // A failed load stops here, so eligibility is never checked and the feature stays
        // disabled.
        if (!loadRuntime()) return
        updateEligibility()
        if (isFeatureEnabled) {
            updateEligibilityForTracking()
        }
    }

    override fun loadRuntime(): Boolean {
        val maxMultipleBannerCont = AdmonMediation.instance.admonConfig.getRuntime(MULTIPLE_BANNER_CONT)
        val maxMultipleBannerVar = AdmonMediation.instance.admonConfig.getRuntime(MULTIPLE_BANNER_VAR)
        if (!MediationUtil.isValidString(maxMultipleBannerCont) || !MediationUtil.isValidString(maxMultipleBannerVar))
            return false
        // Joining with "##" puts the cont entry at index 0 and the var entry at index 1, which is
        // the index later stored as runtimeId.
        val runtimeData = maxMultipleBannerCont + RUNTIME_SEPARATOR + maxMultipleBannerVar
        return multipleBannerRuntime.loadRuntime(runtimeData).also {
            FeatureHealth.checkRuntime(TAG, it, runtimeData, multipleBannerRuntime.toString())
        }
    }

    /**
     * Every check runs even after one fails, so all failures are reported together; a missing
     * variant match plus a payer mismatch for a payer gives keys "runtime_variant@payer_flag@" and
     * values "-1@true@".
     */
    override suspend fun updateEligibility() {
        Logger.d(LOG_TAG, "MultipleBanner: updateEligibility")
        val failKeys = StringBuilder()
        val failValue = StringBuilder()
        var eligibility = true

        if (multipleBannerRuntime.runtimeId < 0) {
            failKeys.append("runtime_variant" + "@")
            failValue.append(multipleBannerRuntime.runtimeId).append("@")
            eligibility = false
        }

        if (!FeatureUtil.isUserCalendarDayEligible(multipleBannerRuntime.eligibleDiff))  {
            failKeys.append("calendar_day" + "@")
            failValue.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
            eligibility = false
        }

        if (!FeatureUtil.isUserPayerFlagEligible(multipleBannerRuntime.payerFlag)) {
            failKeys.append("payer_flag" + "@")
            failValue.append(AdmonMediation.instance.applicationData.payerStatus).append("@")
            eligibility = false
        }

        FeatureHealth.checkEligibility(TAG, eligibility, failKeys.toString(), failValue.toString())

        if (!eligibility) {
            return
        }

        // The flag is only ever set to true here; nothing in this class turns it off again.
        isFeatureEnabled = true
        Logger.d(LOG_TAG, "MultipleBanner: feature enabled")
    }

    private fun updateEligibilityForTracking() {
        val trackingFraction = multipleBannerRuntime.trackingFraction
        Logger.d(
            LOG_TAG,
            "MultipleBanner: updateEligibilityForTracking: flag - ${AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag}"
        )
        // The stored flag is reused unless it is still unset (-1) or the runtime fraction differs
        // from the one it was drawn with.
        if (AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag != -1 &&
            trackingFraction == AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFraction
        ) {
            return
        }
        AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFraction = trackingFraction
        // Draws one of 101 steps from 0.00 to 1.00; with fraction 0.3, a draw of 0.30 gives flag 1
        // and 0.31 gives 0, while a fraction of 0 always gives 0.
        val randomValue = (0..100).random() / 100.0
        val trackingFlag = if (trackingFraction > 0.0 && randomValue <= trackingFraction) 1 else 0
        Logger.d(
            LOG_TAG,
            "MultipleBanner: updateEligibilityForTracking: updated flag - ${trackingFlag != 0}"
        )
        AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag = trackingFlag
    }

    val minMemoryAvailable: Int get() {
        return multipleBannerRuntime.minMemoryAvailable
    }

    val maxBannerAdUnits: Int get() {
        return multipleBannerRuntime.maxBannerAdUnits
    }

    val refreshInterval: Int get() {
        return multipleBannerRuntime.refreshInterval
    }

    val reloadInterval: Int get() {
        return multipleBannerRuntime.reloadInterval
    }

    val bannerThreshold: Int get() {
        return multipleBannerRuntime.bannerThreshold
    }

    /**
     * False while the flag is still unset (-1) or was drawn as 0.
     */
    fun shouldFireTrackingForFeature(): Boolean {
        return AdmonMediation.instance.mediation.mediationData.multipleBannerTrackingFlag == 1
    }

    private companion object {
        const val LOG_TAG = "Mediation: Max: Feature:"
        const val TAG = "MultipleBanner"
        const val MULTIPLE_BANNER_CONT = "admon_multiple_banner_cont"
        const val MULTIPLE_BANNER_VAR = "admon_multiple_banner_var"
        const val RUNTIME_SEPARATOR = "##"
    }
}

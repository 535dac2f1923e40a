/*
 * Enables ad variants only while the application's calendar day is within a limit. initialize
 * parses the "amec" runtime into an EarlyCohortRuntime, and only if that succeeds does it run
 * updateEligibility. That step compares the calendar day with the runtime's diff and reports the
 * outcome to FeatureHealth. It enables the feature when the day is within range. The three getters
 * then return true only for variants listed in the runtime, and only while the feature is enabled.
 */
package `in`.mellavo.admon.mediation.max.feature.earlyCohort

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class EarlyCohort : FeatureInterface {
    private var isFeatureEnabled = false
    private val earlyCohortRuntime = EarlyCohortRuntime()

    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: initialize")

        // A failed or invalid runtime leaves the feature disabled, so all getters return false.
        if (!loadRuntime()) return

        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime: String = AdmonMediation.getInstance().admonConfig.getRuntime("amec")
        if (!MediationUtil.isValidString(runtime)) return false

        val status = earlyCohortRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime("EarlyCohort", status, runtime, earlyCohortRuntime.toString())
        return status
    }

    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: updateEligibility")

        var isEligibleForFeature = true

        val internalReason: StringBuilder = StringBuilder()
        val externalReason: StringBuilder = StringBuilder()

        // Eligible while calendarDay is at most diff. With the default diff of 7, day 7 passes and
        // day 8 disables the feature.
        if (AdmonMediation.getInstance().applicationData.calendarDay
            > earlyCohortRuntime.diff
        ) {
            isEligibleForFeature = false
            internalReason.append("calendar_day@")
            externalReason.append(AdmonMediation.getInstance().applicationData.calendarDay)
                .append("@")
        }

        FeatureHealth.checkEligibility("EarlyCohort", isEligibleForFeature, internalReason.toString(), externalReason.toString())

        if (!isEligibleForFeature) return

        // Only a passing check sets this. A later failing call returns early without clearing it.
        isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "EarlyCohort: feature enabled")
    }

    fun getBannerEligibility(variant: Int): Boolean {
        return (isFeatureEnabled
                && earlyCohortRuntime.bannerVariant.contains(variant))
    }

    fun getInterstitialEligibility(variant: Int): Boolean {
        return (isFeatureEnabled && earlyCohortRuntime.interstitialVariant.contains(variant))
    }

    fun getVideoEligibility(variant: Int): Boolean {
        return (isFeatureEnabled && earlyCohortRuntime.videoVariant.contains(variant))
    }
}

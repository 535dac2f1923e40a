/*
 * Gates ad variants behind a remote config flag. initialize loads the "adm_seg_dt" runtime into a
 * DTBuildRuntime. Only when that parse succeeds does it run updateEligibility. That step checks
 * the config flag and reports the result to FeatureHealth. When the flag passes, it copies the
 * configured build number into the shared application data and enables the feature. The banner,
 * interstitial and video getters then return true only for variants listed in the parsed runtime,
 * and only while the feature is enabled.
 */
package `in`.mellavo.admon.mediation.max.feature.dtBuild

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class DTBuild : FeatureInterface {
    /**
     * Set only by updateEligibility, and nothing in this class resets it to false.
     */
    private var isFeatureEnabled = false
    private val dtBuildRuntime = DTBuildRuntime()

    override suspend fun initialize() {
        Logger.d("Mediation: Max: Feature:", "DTBuild: initialize")

        // Without a parsed runtime the variant lists stay empty and eligibility is never checked,
        // so every getter returns false.
        if (!loadRuntime()) return

        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val runtime: String = AdmonMediation.getInstance().admonConfig.getRuntime("adm_seg_dt")
        // An invalid runtime string skips parsing and health reporting entirely.
        if (!MediationUtil.isValidString(runtime)) return false

        val status = dtBuildRuntime.loadRuntime(runtime)
        FeatureHealth.checkRuntime("DTBuild", status, runtime, dtBuildRuntime.toString())
        return status
    }

    override suspend fun updateEligibility() {
        Logger.d("Mediation: Max: Feature:", "DTBuild: updateEligibility")

        var isEligible = true

        val internalReason: StringBuilder = StringBuilder()
        val externalReason: StringBuilder = StringBuilder()

        if (!AdmonMediation.getInstance().admonConfig.dtBuild()) {
            isEligible = false
            internalReason.append("dt_flag@")
            externalReason.append(AdmonMediation.getInstance().admonConfig.dtBuild()).append("@")
        }

        FeatureHealth.checkEligibility("DTBuild", isEligible, internalReason.toString(), externalReason.toString())

        if (!isEligible) return

        AdmonMediation.getInstance().applicationData.buildNumber = AdmonMediation.getInstance().admonConfig.dtBuildNumber()
        isFeatureEnabled = true
        Logger.d("Mediation: Max: Feature:", "DTBuild: feature enabled")
    }

    fun getBannerEligibility(variant: Int): Boolean {
        return (isFeatureEnabled
                && dtBuildRuntime.bannerVariant.contains(variant))
    }

    fun getInterstitialEligibility(variant: Int): Boolean {
        return (isFeatureEnabled && dtBuildRuntime.interstitialVariant.contains(variant))
    }

    fun getVideoEligibility(variant: Int): Boolean {
        return (isFeatureEnabled && dtBuildRuntime.videoVariant.contains(variant))
    }
}

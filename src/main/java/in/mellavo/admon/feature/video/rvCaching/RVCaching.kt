/*
 * Turns the RVCaching feature on when its remote runtime loads and the user passes a calendar-day
 * check. initialize runs loadRuntime first, which fetches two platform-specific runtime strings
 * and lets the experiment variant pick one to parse into the shared RVCachingRuntime. Only if that
 * succeeds does updateEligibility run, reading eligibleDiff from the same runtime. The two switch
 * getters expose that runtime's values.
 */
package `in`.mellavo.admon.feature.video.rvCaching

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * RVCaching Feature
 */
internal class RVCaching: FeatureInterface {
    var isFeatureEnabled = false
        private set
    /**
     * A JvmName is needed because the property getter already compiles to isFeatureEnabled() on
     * the JVM, so this function would clash without its own name.
     */
    @JvmName("isFeatureEnabledOf") fun isFeatureEnabled() = isFeatureEnabled
    private val rvCachingRuntime = RVCachingRuntime()

    override suspend fun initialize() {
        Logger.d("Feature:", "RVCaching: initialize")
        if (!loadRuntime()) return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val variant1 = if(MediationUtil.isAndroid()) "arvc_var1" else "arvc_var1_ios"
        var data1 = AdmonMediation.instance.admonConfig.getRuntime(variant1)
        val variant2 = if(MediationUtil.isAndroid()) "arvc_var2" else "arvc_var2_ios"
        val data2 = AdmonMediation.instance.admonConfig.getRuntime(variant2)
        // Both strings must be valid even though only one gets parsed.
        if(!MediationUtil.isValidString(data1) || !MediationUtil.isValidString(data2)) return false
        // experiment variant picks which runtime is used; other variants get an empty runtime
        val runtimeData = when (AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_caching")) {
            1 -> data1
            2 -> data2
            else -> ""
        }
        // For any variant other than 1 or 2, the empty string splits into one part, so parsing
        // fails and the feature stays off.
        val success = rvCachingRuntime.loadRuntime(runtimeData)
        FeatureHealth.checkRuntime("RVCaching", success , runtimeData, rvCachingRuntime.toString())
        return success
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "RVCaching: updateEligibility")
        var success = true
        val failureReason = StringBuilder()
        val surveyKeys = StringBuilder()
        if(!FeatureUtil.isUserCalendarDayEligible(rvCachingRuntime.eligibleDiff)) {
            success = false
            failureReason.append("calendar_day@")
            surveyKeys.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
        }
        // Health is reported whether or not the check passed, with the user's calendar day as the
        // survey key.
        FeatureHealth.checkEligibility("RVCaching", success, failureReason.toString(), surveyKeys.toString())
        if(!success) return
        isFeatureEnabled = true
        Logger.d("Feature:", "RVCaching: feature enabled")
    }

    val rvReloadSwitch: Boolean get() = (rvCachingRuntime.rvReload == 1)

    val itInclusionSwitch: List<Int> get() = rvCachingRuntime.itInclusionSwitch
}

/*
 * Reports device memory snapshots through the mediation tracker, gated by a remote runtime string
 * and an experiment variant. initialize must run first: it parses the runtime, enables the feature
 * only for variant 1, and then sends one session-start event. Until then, sendTracking returns
 * without sending anything. Once enabled, each sendTracking call counts events per ad type and
 * lifecycle status and emits only every Nth one, where N is the runtime's sampling rate.
 */
package `in`.mellavo.admon.feature.memoryTracking

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MemoryTracking : FeatureInterface {

    private var isFeatureEnabled = false
    private var memoryTrackingRuntime = MemoryTrackingRuntime()

    /**
     * Holds call counts keyed by (mediationAdType, lifecycleStatus). It lives as long as this
     * instance and is never reset.
     */
    private var counter = mutableMapOf<Pair<Int, String>, Int>()

    override suspend fun initialize() {
        Logger.d("Feature:", "MemoryTracking: initialize")
        // A missing or unparsable runtime skips the eligibility check, so the feature stays
        // disabled.
        if (!loadRuntime()) return
        updateEligibility()
        if (isFeatureEnabled) {
            sendSessionStartTracking()
        }
    }

    override fun loadRuntime(): Boolean {
        val runtimeData = AdmonMediation.getInstance().admonConfig.getRuntime("amtus")
        if (!MediationUtil.isValidString(runtimeData)) {
            return false
        }
        val runtimeLoaded = memoryTrackingRuntime.loadRuntime(runtimeData)
        FeatureHealth.checkRuntime("MemoryTracking", runtimeLoaded, runtimeData, memoryTrackingRuntime.toString())
        return runtimeLoaded
    }

    override suspend fun updateEligibility() {
        val experimentVariant = AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_memory_tracking")
        // Any other variant leaves the flag at its default of false.
        if (experimentVariant == 1) {
            isFeatureEnabled = true
        }
    }


    private fun sendSessionStartTracking() {
        val timeZone = MediationUtil.getTimezoneOffset().toString()
        val networkDetails = DeviceUtil.getNetworkType().toString() + "@" + DeviceUtil.getNetworkConnectionSpeed()
        var policy = "airplane_mode_on"

        if (!DeviceUtil.isAirplaneModeOn()) {
            policy = "airplane_mode_off"
        }
        AdmonMediation.getInstance().mediation.trackAd("memory_tracking_session_start", timeZone, networkDetails,
            policy, "", "")
    }

    fun sendTracking(adUnit : AdUnit, lifecycleStatus : String, adUnitCounts : List<Int>) {
        // View events are dropped whenever the runtime's second field is 0.
        if(!isFeatureEnabled() || (lifecycleStatus == "view" && memoryTrackingRuntime.viewSwitch==0)) {
            return
        }


        val count = counter.getOrDefault(Pair(adUnit.mediationAdType, lifecycleStatus), 0)
        counter[Pair(adUnit.mediationAdType, lifecycleStatus)] = count + 1

        // The test uses the count from before the increment, so with a rate of 5 the 1st, 6th and
        // 11th calls for a pair are sent (counts 0, 5 and 10).
        if(count % memoryTrackingRuntime.underSamplingRate > 0) return


        val memoryData = DeviceUtil.getAvailableMemory().toString() + "@" + DeviceUtil.getMemoryUsedByApplication() + "@" + DeviceUtil.getRemainingMemoryForApplication()
        var remainingAdUnits = StringBuilder()
        // Every count is followed by "@", so [3, 1] becomes "3@1@".
        for(i in adUnitCounts) remainingAdUnits.append(i).append("@")

        var adUnitData = adUnit.name + "@" + adUnit.adUnitId

        var otherInfo = DeviceUtil.getBatteryPercentage().toString() + "@" + DeviceUtil.isBatteryGettingCharged().toString()
        if(DeviceUtil.isAirplaneModeOn()) otherInfo += "@" + "airplane_mode_on"
        else otherInfo += "@" + "airplane_mode_off"

        // The event name comes first, followed by five positional payload fields, each joined
        // internally with "@".
        AdmonMediation.getInstance().mediation.trackAd("memory_tracking", memoryData, remainingAdUnits.toString(), adUnitData, lifecycleStatus, otherInfo)
    }

    private fun isFeatureEnabled(): Boolean {
        return isFeatureEnabled
    }
}

/*
 * Runs the ad-surfacing feature for rewarded video. It picks one of two runtime strings by
 * experiment variant, parses it with AdSurfacingVideoRuntime and then marks itself enabled. Once
 * enabled, getSessionData adds the parsed key/value pairs under "asv". Until initialize succeeds,
 * isFeatureEnabled stays false and getSessionData returns its input untouched.
 */
package `in`.mellavo.admon.feature.video.adSurfacingVideo

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

internal class AdSurfacingVideo : FeatureInterface {

    var isFeatureEnabled = false
        private set
    private val adSurfacingVideoRuntime = AdSurfacingVideoRuntime()

    override suspend fun initialize() {
        Logger.d("Feature:", "AdSurfacing: Video: initialize")
        // A failed load skips updateEligibility, so the feature stays disabled.
        if (!loadRuntime()) return
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        var runtimeData = AdmonMediation.getInstance().admonConfig.getRuntime("w2e_surfacing_var1")
        val runtimeData2 = AdmonMediation.getInstance().admonConfig.getRuntime("w2e_surfacing_var2")
        // Both runtime strings must be valid even though only one of them is used.
        if (!MediationUtil.isValidString(runtimeData) || !MediationUtil.isValidString(runtimeData2)) return false
        val experimentVariant = AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_w2e_surfacing")
        // Variant 1 selects the first string and variant 2 the second. Any other variant passes an
        // empty string to the runtime loader.
        runtimeData = when (experimentVariant) {
            1 -> runtimeData
            2 -> runtimeData2
            else -> ""
        }

        val isLoadSuccess = adSurfacingVideoRuntime.loadRuntime(runtimeData)
        // The health check is given both the raw string and the parsed map.
        FeatureHealth.checkRuntime("AdSurfacing_RV", isLoadSuccess, runtimeData, adSurfacingVideoRuntime.toString())
        return isLoadSuccess
    }


    /**
     * No condition is checked here: eligibility is always granted once loadRuntime has succeeded.
     */
    suspend override fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Video: updateEligibility")
        FeatureHealth.checkEligibility("AdSurfacing_RV", true, "", "")
        isFeatureEnabled = true
        Logger.d("Feature:", "AdSurfacing: Video: feature enabled")
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (!isFeatureEnabled) {
            return data
        }
        return try {
            val runtimeKVMap = adSurfacingVideoRuntime.runtimeMap
            val jsonObject = buildJsonObject {
                runtimeKVMap.forEach { (k: String, v: String) -> put(k, JsonPrimitive(v)) }
            }
            // The data is copied into a mutable map, so the caller's object is not modified, and
            // any existing "asv" entry is replaced. For example, a runtimeMap of {a=1} adds "asv":
            // {"a": "1"}, with every value stored as a JSON string.
            val sessionDataMap = data.toMutableMap()
            sessionDataMap["asv"] = jsonObject
            JsonObject(sessionDataMap)
        } catch (ex: Exception) {
            Logger.e( "Feature:", "AdSurfacing: Interstitial: error in sending session data", ex)
            data
        }
    }

}

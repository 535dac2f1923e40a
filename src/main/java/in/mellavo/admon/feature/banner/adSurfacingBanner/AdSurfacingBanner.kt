/*
 * Turns a runtime value into a banner start puzzle and, once the feature is enabled, attaches it
 * to outgoing session data. initialize loads runtime first and marks the feature enabled only on
 * success. getSessionData then adds an "asb" object to the caller's JSON. The parsing itself lives
 * in AdSurfacingBannerRuntime.
 */
package `in`.mellavo.admon.feature.banner.adSurfacingBanner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class AdSurfacingBanner: FeatureInterface {
    var isFeatureEnabled = false
        private set
    private val adSurfacingBannerRuntime = AdSurfacingBannerRuntime()

    override suspend fun initialize() {
        Logger.d("Feature:", "AdSurfacing: Banner: initialize")

        if(!loadRuntime())
            return

        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        var runtimeData: String? = AdmonMediation.instance.admonConfig!!.getRuntime(
            "banner_surfacing_var1"
        )
        if (!MediationUtil.isValidString(runtimeData))
            return false

        // A variant of 0 returns false before parsing, so initialize never reaches
        // updateEligibility.
        if(AdmonMediation.instance.admonConfig!!.getExperimentVariant("admon_banner_surfacing") == 0)//todo:check default
            return false

        val runtimeResult = adSurfacingBannerRuntime.loadRuntime(runtimeData!!)
        // The parse result, the raw string and the parsed value are all passed to the health
        // report before returning.
        FeatureHealth.checkRuntime("AdSurfacing_BN", runtimeResult, runtimeData, adSurfacingBannerRuntime.toString())
        return runtimeResult
    }

    override suspend fun updateEligibility() {
        Logger.d("Feature:", "AdSurfacing: Banner: updateEligibility")

        FeatureHealth.checkEligibility("AdSurfacing_BN", true, "", "")
        // Eligibility has no further condition: reaching this point after a successful runtime
        // load enables the feature.
        isFeatureEnabled = true

        Logger.d("Feature:", "AdSurfacing: Banner: feature enabled")
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if(isFeatureEnabled) {
            try {
                val dataJsonObject: JsonObject = buildJsonObject {
                    put("bsp", JsonPrimitive(adSurfacingBannerRuntime.bannerStartPuzzle))
                }

                // Works on a copy of the incoming map, so the caller's object is left unmodified.
                // For example, {"a":1} becomes {"a":1,"asb":{"bsp":5}} when bannerStartPuzzle is
                // 5. An existing "asb" key is overwritten.
                val finalDataObject = (data.toMutableMap()).apply {
                    this["asb"] = dataJsonObject
                }
                return JsonObject(finalDataObject)
            } catch (exp: Exception){
                Logger.e("Feature:","AdSurfacing: Banner: error in sending session data", exp)
                // Any failure while building the data falls back to returning the unchanged input.
                return data
            }
        } else {
            return data
        }
    }
}

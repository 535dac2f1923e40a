/*
 * Selects one of three remote pricing sets by experiment variant and loads it into
 * NoAdsPricingRuntime. Once loaded, getSessionData merges that set's five pack lists into a
 * session JSON object under "noAdsPricing". If initialize did not load a runtime, getSessionData
 * returns the input object unchanged.
 */
package `in`.mellavo.admon.feature.noAdsPricing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class NoAdsPricing : FeatureInterface {
    private var featureEnabled = false
    private val noAdsPricingRuntime = NoAdsPricingRuntime()

    override suspend fun initialize() {
        Logger.d("Feature:", "noAdsPricing: initialize")
        if (!loadRuntime()) {
            return
        }
        // The feature is enabled as soon as the runtime loads, because updateEligibility adds no
        // further condition.
        featureEnabled = true
        updateEligibility()
    }

    override fun loadRuntime(): Boolean {
        val experimentVariant = AdmonMediation.getInstance().admonConfig.getExperimentVariant("admon_no_ads_pricing")
        // Variant 0 is the control group: no runtime is loaded and the feature stays off.
        if (experimentVariant == 0) {
            Logger.d("Feature:", "noAdsPricing: Feature in control")
            return false
        }
        // Variants 1 to 3 map to their own runtime keys, and any other non-zero variant takes the
        // else branch.
        val runtimeToLoad = when (experimentVariant) {
            1 -> "admon_no_ads_pricing_set_1"
            2 -> "admon_no_ads_pricing_set_2"
            3 -> "admon_no_ads_pricing_set_3"
            else -> ""
        }
        val runtimeData = AdmonMediation.getInstance().admonConfig.getRuntime(runtimeToLoad)
        val runtimeLoaded = noAdsPricingRuntime.loadRuntimes(runtimeData)
        FeatureHealth.checkRuntime("NoAdsPricing", runtimeLoaded, runtimeData, noAdsPricingRuntime.toString())
        return runtimeLoaded
    }

    override suspend fun updateEligibility() {
        // Right now, no eligibility criteria
    }

    fun getSessionData(data: JsonObject): JsonObject {
        if (featureEnabled) {
            try {
                // Each runtime list becomes a JSON array under a short key, with one primitive per
                // element.
                val sessionDataForNoAdsPricing = buildJsonObject {
                    put("napp", JsonArray(noAdsPricingRuntime.noAdsPackPos.map { JsonPrimitive(it) }))
                    put("napd", JsonArray(noAdsPricingRuntime.noAdsPackDuration.map { JsonPrimitive(it) }))
                    put("napc", JsonArray(noAdsPricingRuntime.noAdsPackCoins.map { JsonPrimitive(it) }))
                    put("nappr", JsonArray(noAdsPricingRuntime.noAdsPackPrice.map { JsonPrimitive(it) }))
                    put("naps", JsonArray(noAdsPricingRuntime.noAdsPopupSwitch.map { JsonPrimitive(it) }))
                }
                // The input is copied, so the caller's object is not modified, and any existing
                // "noAdsPricing" entry is replaced.
                val updatedSessionData = data.toMutableMap()
                updatedSessionData["noAdsPricing"] = sessionDataForNoAdsPricing
                return JsonObject(updatedSessionData)
            } catch (e: Exception) {
                // On failure the pricing block is left out and the original data is returned.
                Logger.e("Feature:", "noAdsPricing: error in sending session data", e)
            }

        }
        return data
    }

}

/*
 * Owns the confirmed-click, multiple-banner and price-ceiling banner features and sends config,
 * persistence and banner events to them. initialize starts each feature only when its config flag
 * is on. Multiple-banner caching is also skipped while confirmed click is enabled and its
 * alternate ad unit is active. loadData and saveData carry only the confirmed-click state, under
 * the "cc" key. Impression and pause events go only to the price-ceiling banner.
 */
package `in`.mellavo.admon.mediation.max.feature.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.banner.confirmedClick.ConfirmedClickController
import `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners.MultipleBanner
import `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner.PriceCeilingBanner

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class MaxBannerFeatureController {
    val confirmedClick = ConfirmedClickController()
    val multipleBanner = MultipleBanner()
    val priceCeilingBanner = PriceCeilingBanner()

    suspend fun initialize() {
        // Confirmed click is initialized first because the multiple-banner check below reads its
        // state.
        if (AdmonMediation.getInstance().admonConfig.featureConfirmedClickEnabled()) {
            confirmedClick.initialize()
        }
        if (AdmonMediation.getInstance().admonConfig.featureMultipleBannerCachingEnabled()) {
            if (!confirmedClick.isFeatureEnabled() || !confirmedClick.isAlternateAdUnitActive()) {
                multipleBanner.initialize()
            }
        }
        if (AdmonMediation.getInstance().admonConfig.featurePriceCeilingBannerEnabled()) {
            priceCeilingBanner.initialize()
        }
    }

    fun loadData(jsonObject: JsonObject) {
        // A missing key or a JSON null skips the load. A non-primitive value such as an object
        // makes jsonPrimitive throw.
        if (jsonObject["cc"]?.jsonPrimitive?.contentOrNull != null) {
            val ccConfig =
                jsonObject["cc"]?.jsonPrimitive?.contentOrNull
            confirmedClick.loadData(ccConfig)
        }
    }

    /**
     * Writes into the caller's map and returns that same map. When confirmed click is disabled,
     * any existing "cc" entry is left as it was.
     */
    fun saveData(data: MutableMap<String, String>): Map<String, String> {
        if (confirmedClick.isFeatureEnabled()) {
            data["cc"] =
                confirmedClick.saveData()
        }
        return data
    }

    /**
     * The CPM is forwarded whether or not the price-ceiling feature was initialized.
     */
    fun onBannerImpressionReceived(cpm: Double) {
        priceCeilingBanner.updateBannerImpressionReceived(cpm)
    }

    fun appPause() {
        priceCeilingBanner.saveData()
    }
}

/*
 * Groups the interstitial features. Surfacing settings load only when the config flag allows it,
 * session data passes through them, and the availability tracker is exposed for callers to use
 * directly.
 */
package `in`.mellavo.admon.feature.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.interstitial.adSurfacingInterstitial.AdSurfacingInterstitial
import `in`.mellavo.admon.feature.interstitial.itAvailableTracking.ITAvailableTracking

import kotlinx.serialization.json.JsonObject

class InterstitialFeatureController {

    private val adSurfacingInterstitial = AdSurfacingInterstitial()
    val itAvailableTracking : ITAvailableTracking = ITAvailableTracking()

    suspend fun initialize() {
        if (AdmonMediation.getInstance().admonConfig.featureAdSurfacingInterstitialEnabled()) {
            adSurfacingInterstitial.initialize()
        }
    }

    /**
     * Returns data unchanged unless initialize enabled surfacing.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        return adSurfacingInterstitial.getSessionData(data)
    }
}

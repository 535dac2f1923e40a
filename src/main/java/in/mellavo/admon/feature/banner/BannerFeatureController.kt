/*
 * Coordinates the two banner features. initialize always starts banner request tracking, and
 * starts ad-surfacing only when the config flag allows it. Later runtime updates re-run
 * ad-surfacing setup. admonConfig must already be set, since it is dereferenced with !!.
 */
package `in`.mellavo.admon.feature.banner

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.banner.adSurfacingBanner.AdSurfacingBanner
import `in`.mellavo.admon.feature.banner.bannerRequestTrackingFraction.BannerRequestTrackingFraction
import kotlinx.serialization.json.JsonObject

class BannerFeatureController {
    private val adSurfacingBanner: AdSurfacingBanner = AdSurfacingBanner()
    val bannerRequestTrackingFraction = BannerRequestTrackingFraction()

    suspend fun initialize() {
        if (AdmonMediation.instance.admonConfig!!.featureAdSurfacingBannerEnabled())
            adSurfacingBanner.initialize()

        bannerRequestTrackingFraction.initialize()
    }

    fun getSessionData(data: JsonObject) = adSurfacingBanner.getSessionData(data)

    /**
     * Re-reads runtime only for ad-surfacing that has already become enabled; the tracking
     * fraction is not reloaded here.
     */
    suspend fun onRuntimeUpdated() {
        // todo: send session data here on runtime update????
        if (adSurfacingBanner.isFeatureEnabled)
            adSurfacingBanner.initialize()
    }
}

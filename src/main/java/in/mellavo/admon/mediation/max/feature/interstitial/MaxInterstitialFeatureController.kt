/*
 * Gates ITCachingV3 on config: initialize sets it up only when the feature flag is on, and
 * impressions may start a background recheck.
 */
package `in`.mellavo.admon.mediation.max.feature.interstitial

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3.ITCachingV3
import `in`.mellavo.admon.util.ExecutorUtil

class MaxInterstitialFeatureController {
    val itCachingV3 = ITCachingV3()

    suspend fun initialize() {
        if (AdmonMediation.instance.admonConfig.featureITCachingV3Enabled()) {
            itCachingV3.initialize()
        }
    }

    fun onInterstitialImpressionReceived() {
        // Rechecking runs only while the feature is on and dynamic bids are still off; once they
        // are on, impressions stop starting this work.
        if (itCachingV3.isFeatureEnabled() && !itCachingV3.isDynamicBidsEnabled) {
            ExecutorUtil.launchDefault({
                itCachingV3.updateDynamicBidsEligibility()
            })
        }
    }
}

/*
 * Requests an Amazon APS banner bid for a MaxAdView, then loads the view with the bid result
 * attached so MAX mediation can use it. All work runs inside runOnUiThread on the settings
 * activity. The view loads without APS when init has not finished or no slot id is set. Otherwise
 * it loads once the bid returns, carrying the APS response or error as a local extra parameter.
 * The class is a lazily created singleton with a private constructor.
 */
package `in`.mellavo.admon.adSources.max.networks

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.ads.MaxAdView

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

class MaxMediationAPSBanners private constructor() {

    companion object {
        private var instance: MaxMediationAPSBanners? = null

        fun getInstance(): MaxMediationAPSBanners {
            if (instance == null) {
                instance = MaxMediationAPSBanners()
            }
            return instance!!
        }
    }

    fun getAmazonBannerBids(maxAdView: MaxAdView) {
        // With no activity nothing is scheduled, and the view is not loaded at all.
        val activity = AdmonMediationSettings.getInstance().getActivity()

        // Check if the context (Activity) is valid
        if (activity == null) {
            Logger.d("MultiMediation:", "maxAPS: Android context is null, cannot initialize APS")
            return
        }

        activity.runOnUiThread(
            Runnable { // If APS not initialized, load without APS
                // initDone is read when the runnable runs, not when getAmazonBannerBids is called.
                if (!MaxMediationAPS.getInstance().initDone) {
                    Logger.d("MultiMediation:", "maxAPS: Banner - APS not initialized yet, loading without APS")
                    maxAdView.loadAd()
                    return@Runnable
                }

                val gameId = AdmonMediation.getInstance().admonConfig.gameId()
                val isTablet = AndroidDeviceUtil.isTablet()

                // Tablets and phones use separate slot ids, and the same isTablet value picks the
                // bid size below, so size and slot stay paired.
                val slotId: String = if (isTablet) {
                    GameSpecificUtil.maxApsBannerTabletSlotId()
                } else {
                    GameSpecificUtil.maxApsBannerPhoneSlotId()
                }

                if (slotId.isNullOrEmpty()) {
                    Logger.d("MultiMediation:", "maxAPS: banner slot ID is null for gameId: $gameId, loading without APS")
                    maxAdView.loadAd()
                    return@Runnable
                }

                // Determine banner size based on device type
                val bidWidth: Int = if (isTablet) 728 else 320
                // 728x90 on tablets and 320x50 on phones.
                val bidHeight: Int = if (isTablet) 90 else 50

                try {
                    val dtbAdRequest = DTBAdRequest()
                    val apsSize = DTBAdSize(bidWidth, bidHeight, slotId)

                    dtbAdRequest.setSizes(apsSize)
                    Logger.d("MultiMediation:", "maxAPS: Banner - requesting bids with slotId: $slotId, size: ${bidWidth}x${bidHeight}, gameId: $gameId")

                    // Both callbacks end in loadAd, so the banner loads whether the bid succeeds
                    // or fails; only the extra parameter key differs.
                    dtbAdRequest.loadAd( object : DTBAdCallback {
                        override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                            Logger.d("MultiMediation:", "maxAPS: banner on success $dtbAdResponse")
                            maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                            maxAdView.loadAd()
                        }

                        override fun onFailure(adError: AdError) {
                            Logger.d("MultiMediation:", "maxAPS: banner on fail $adError")
                            Logger.d("MultiMediation:", "maxAPS: banner on fail ${adError.message}")
                            maxAdView.setLocalExtraParameter("amazon_ad_error", adError)
                            maxAdView.loadAd()
                        }
                    })
                } catch (e: Exception) {
                    // An exception while building or sending the request is logged, and this path
                    // does not call loadAd.
                    AdmonMediation.getInstance().admonConfig.logException(e)
                }
            }
        )
    }
}

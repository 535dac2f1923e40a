/*
 * Runs one Amazon video bid for each MAX interstitial ad unit before its load, then passes the bid
 * result to MAX. The work is queued on the UI thread of the activity held in settings, and every
 * read and write of the per-unit map happens inside that queued block. The first call for a unit
 * that passes the init check and has a slot ID sends a 320x480 video request. Both callbacks
 * attach the outcome as a local extra and then call loadAd, and every other path calls loadAd
 * directly with no bid.
 */
package `in`.mellavo.admon.adSources.max.networks

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.ads.MaxInterstitialAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

class MaxMediationAPSInterstitials private constructor() {
    // Track initial loads per ad unit ID (each ad unit gets initial bid load first)
    private val initialLoadDone = mutableMapOf<String, Boolean>()

    companion object {
        private var instance: MaxMediationAPSInterstitials? = null
        // Creates the single shared instance on first call; the per-unit map lives as long as that
        // instance, so the record of bid attempts persists across calls.
        fun getInstance(): MaxMediationAPSInterstitials {
            if (instance == null) {
                instance = MaxMediationAPSInterstitials()
            }
            return instance!!
        }
    }

    /**
     * Returns with nothing loaded when no activity is set; otherwise the load is started from the
     * UI thread, either directly or from a bid callback.
     */
    fun getAmazonVideoInterstitialBids(maxInterstitialAd: MaxInterstitialAd) {
        val context = AdmonMediationSettings.getInstance().activity
        if (context == null) {
            Logger.d("MultiMediation:", "maxAPS: Android context is null, cannot initialize APS")
            return
        }

        context.runOnUiThread {
            // Ensure APS registration exists before issuing any video bid request
            if (!MaxMediationAPS.getInstance().initDone) {
                Logger.d("MultiMediation:", "maxAPS: Interstitial - APS not initialized yet, loading without APS")
                maxInterstitialAd.loadAd()
                return@runOnUiThread
            }

            val adUnitId = maxInterstitialAd.adUnitId

            // Check if initial load done for this ad unit - skip bidding if already loaded once
            if (initialLoadDone[adUnitId] == true) {
                maxInterstitialAd.loadAd()
                return@runOnUiThread
            }

            // Mark as loaded before the request so subsequent reloads skip bidding
            initialLoadDone[adUnitId] = true

            // The flag is already set at this point, so a run with an empty slot ID still uses up
            // the unit's one bid attempt: a later call for the same unit goes straight to loadAd.
            val gameId = AdmonMediation.getInstance().admonConfig.gameId()
            val slotId = GameSpecificUtil.maxApsVideoInterstitialSlotId()

            if (slotId.isEmpty()) {
                Logger.d("MultiMediation:", "maxAPS: interstitial slot ID is null for gameId: $gameId, loading without APS")
                maxInterstitialAd.loadAd()
                return@runOnUiThread
            }

            try {
                val adRequest = DTBAdRequest()
                adRequest.setSizes(DTBAdSize.DTBVideo(320, 480, slotId))

                Logger.d("MultiMediation:", "maxAPS: Interstitial - requesting bids with slotId: $slotId, gameId: $gameId, adUnitId: $adUnitId")
                adRequest.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        Logger.d("MultiMediation:", "maxAPS: interstitial on fail " + adError)
                        Logger.d("MultiMediation:", "maxAPS: interstitial on fail " + adError.message)
                        // Failure and success both end in loadAd, so a sent request always leads
                        // to a MAX load; only the extra key and its value differ.
                        maxInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError)
                        maxInterstitialAd.loadAd()
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        Logger.d("MultiMediation:", "maxAPS: interstitial on success " + dtbAdResponse)
                        maxInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        maxInterstitialAd.loadAd()
                    }
                })
            } catch (e: Exception) {
                // Exceptions thrown while building or sending the request are passed to the
                // config's exception logger.
                AdmonMediation.getInstance().admonConfig
                    .logException(e)
            }
        }
    }
}

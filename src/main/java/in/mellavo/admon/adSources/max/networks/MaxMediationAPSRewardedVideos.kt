/*
 * Runs one Amazon video bid for each MAX rewarded ad unit before its load, then passes the bid
 * result to MAX. The entry point moves to the UI thread of the activity from settings, and the
 * per-unit map is only touched there. A unit's first call, when the init flag is set and a slot ID
 * exists, sends a 320x480 video request whose callbacks store the response or error as a local
 * extra before calling loadAd. All other paths call loadAd directly.
 */
package `in`.mellavo.admon.adSources.max.networks

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.applovin.mediation.ads.MaxRewardedAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

class MaxMediationAPSRewardedVideos private constructor() {
    // Track initial loads per ad unit ID (each ad unit gets initial bid load first)
    private val initialLoadDone = mutableMapOf<String, Boolean>()

    companion object {
        private var instance: MaxMediationAPSRewardedVideos? = null
        // Creates the shared instance lazily; its map records, per ad unit ID, that a bid attempt
        // has started.
        fun getInstance(): MaxMediationAPSRewardedVideos {
            if (instance == null) {
                instance = MaxMediationAPSRewardedVideos()
            }
            return instance!!
        }
    }

    /**
     * With no activity set, this logs and returns without loading the ad.
     */
    fun getAmazonRewardedVideoBids(maxRewardedAd: MaxRewardedAd) {
        val context = AdmonMediationSettings.getInstance().activity
        if (context == null) {
            Logger.d("MultiMediation:", "maxAPS: Android context is null, cannot initialize APS")
            return
        }

        context.runOnUiThread {
            // Ensure APS registration exists before issuing any video bid request
            if (!MaxMediationAPS.getInstance().initDone) {
                Logger.d("MultiMediation:", "maxAPS: Rewarded - APS not initialized yet, loading without APS")
                maxRewardedAd.loadAd()
                return@runOnUiThread
            }

            val adUnitId = maxRewardedAd.adUnitId

            // Check if initial load done for this ad unit - skip bidding if already loaded once
            if (initialLoadDone[adUnitId] == true) {
                maxRewardedAd.loadAd()
                return@runOnUiThread
            }

            // Mark as loaded before the request so subsequent reloads skip bidding
            initialLoadDone[adUnitId] = true

            // The unit is marked before the slot ID is checked, so an empty slot ID also stops
            // later bids for this unit.
            val gameId = AdmonMediation.getInstance().admonConfig.gameId()
            val slotId = GameSpecificUtil.maxApsRewardedVideoSlotId()

            if (slotId.isEmpty()) {
                Logger.d("MultiMediation:", "maxAPS: rewarded video slot ID is null for gameId: $gameId, loading without APS")
                maxRewardedAd.loadAd()
                return@runOnUiThread
            }

            try {
                val adRequest = DTBAdRequest()
                adRequest.setSizes(DTBAdSize.DTBVideo(320, 480, slotId))

                Logger.d("MultiMediation:", "maxAPS: Rewarded - requesting bids with slotId: $slotId, gameId: $gameId, adUnitId: $adUnitId")
                adRequest.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        Logger.d("MultiMediation:", "maxAPS: rewarded video on fail " + adError)
                        Logger.d("MultiMediation:", "maxAPS: rewarded video on fail " + adError.message)
                        // Either outcome is stored under its own extra key, and then the MAX load
                        // starts.
                        maxRewardedAd.setLocalExtraParameter("amazon_ad_error", adError)
                        maxRewardedAd.loadAd()
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        Logger.d("MultiMediation:", "maxAPS: rewarded video on success " + dtbAdResponse)
                        maxRewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        maxRewardedAd.loadAd()
                    }
                })
            } catch (e: Exception) {
                // Exceptions from building or sending the request go to the config's exception
                // logger.
                AdmonMediation.getInstance().admonConfig.logException(e)
            }
        }
    }
}

/*
 * Wires Amazon APS bidding into AppLovin MAX ad loads for banners, interstitials and rewarded
 * videos. initializeAmazon registers the APS SDK with MAX as the mediating network. Each helper
 * then builds a DTBAdRequest and attaches the bid outcome, success or failure, to the MAX ad as a
 * local extra parameter before starting the MAX load. If issuing the request throws, the ad is
 * loaded without a bid. Interstitial and rewarded bids are requested once per ad unit, guarded by
 * its apsBidsSet flag.
 */
package `in`.mellavo.admon.mediation.max.network

import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger

object AndroidMaxAmazon {
    fun initializeAmazon(appId: String) {
        // The !! throws if no activity has been set in AdmonMediationSettings, so this must run
        // after the host activity is registered.
        val activity = AdmonMediationSettings.instance.activity!!
        AdRegistration.getInstance(appId, activity)
        AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.MAX))
        AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)

        // APS testing and logging are turned on only in test mode; otherwise they are left at the
        // SDK defaults.
        if (AdmonMediation.instance.admonConfig.testMode()) {
            AdRegistration.enableTesting(true)
            AdRegistration.enableLogging(true)
        }
    }

    //================================================================================
    // Banner Helper Calls
    //================================================================================
    fun getAmazonBannerBids(maxAdView: MaxAdView) {
        // Unlike the interstitial and rewarded helpers, no flag is checked here, so every call
        // sends a fresh bid request.
        Logger.d("Mediation: Max:", "MaxBanners: Amazon: Requesting banner bids")
        // Phone defaults are a 320x50 slot; on a tablet both the slot ID and the size switch to
        // 728x90, so each device type needs its own valid slot ID.
        var adSlotId = GameSpecificUtil.maxApsBannerPhoneSlotId()
        var width = 320
        var height = 50

        if (AndroidDeviceUtil.isTablet()) {
            adSlotId = GameSpecificUtil.maxApsBannerTabletSlotId()
            width = 728
            height = 90
        }

        val dtbAdSize = DTBAdSize(width, height, adSlotId)
        // Create the ad request
        val adRequest = DTBAdRequest()
        adRequest.setSizes(dtbAdSize)
        try {
            // Hand the bid result to MAX and load the banner
            adRequest.loadAd(object : DTBAdCallback {
                // Both callbacks end in loadAd, so a failed bid still loads the banner; only the
                // extra parameter key differs, carrying the error instead of the response.
                override fun onFailure(adError: AdError) {
                    maxAdView.setLocalExtraParameter("amazon_ad_error", adError)
                    maxAdView.loadAd()
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    maxAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                    maxAdView.loadAd()
                }
            })
        } catch (e: Exception) {
            // The banner is loaded without an APS bid on this path.
            Logger.e("Mediation: Max:", "MaxBanners: Error in getting amazon banner bids", e)
            maxAdView.loadAd()
        }
    }

    //================================================================================
    // INTER Helper Calls
    //================================================================================
    fun getAmazonInterstitialBids(maxVideoInterstitialAd: MaxInterstitialAd, adUnit: AdUnitIt) {
        // apsBidsSet makes the APS request a once-per-ad-unit step: the first call (flag false)
        // issues the bid and lets its callback start the MAX load, while every later call goes
        // straight to the else branch and loads without a new bid.
        if(!adUnit.apsBidsSet) {
            Logger.d("Mediation: Max:", "MaxInterstitial: Amazon: Requesting interstitial bids")

            // Create the ad request
            val adRequest = DTBAdRequest()
            // Video interstitial bids use a 320x480 DTBVideo size with the game's interstitial
            // slot ID.
            adRequest.setSizes(DTBAdSize.DTBVideo(320, 480, GameSpecificUtil.maxApsVideoInterstitialSlotId()))
            try {
                // Hand the bid result to MAX and load the interstitial
                adRequest.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError)
                        maxVideoInterstitialAd.loadAd()
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        maxVideoInterstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        maxVideoInterstitialAd.loadAd()
                    }
                })
                // Set only after loadAd returns without throwing; if it throws, the flag stays
                // false and the next call asks for bids again.
                adUnit.apsBidsSet = true
            } catch (e: Exception) {
                // The ad is loaded without an APS bid on this path.
                Logger.e("Mediation: Max:", "MaxInterstitial: Error in getting amazon interstitial bids", e)
                maxVideoInterstitialAd.loadAd()
            }
        } else {
            maxVideoInterstitialAd.loadAd()
        }
    }

    //================================================================================
    // REWARDED VIDEO Helper Calls
    //================================================================================
    fun getAmazonRewardedVideoBids(maxRewardedAd: MaxRewardedAd, adUnit: AdUnitRv) {
        if(!adUnit.apsBidsSet) {
            Logger.d("Mediation: Max:", "MaxRewardedVideos: Amazon: Requesting rewarded videos bids")

            // Create the ad request
            val adRequest = DTBAdRequest()
            adRequest.setSizes(DTBAdSize.DTBVideo(320, 480, GameSpecificUtil.maxApsRewardedVideoSlotId()))
            try {
                // Hand the bid result to MAX and load the rewarded video
                adRequest.loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        maxRewardedAd.setLocalExtraParameter("amazon_ad_error", adError)
                        maxRewardedAd.loadAd()
                    }

                    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                        maxRewardedAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse)
                        maxRewardedAd.loadAd()
                    }
                })
                // As with interstitials, a throwing request leaves the flag false, so the next
                // load retries the APS bid.
                adUnit.apsBidsSet = true
            } catch (e: Exception) {
                Logger.e("Mediation: Max:", "MaxRewardedVideos: Amazon: Error in getting amazon rewarded video bids", e)
                // Loads the rewarded ad without an APS bid when the request could not be issued.
                maxRewardedAd.loadAd()
            }
        } else {
            maxRewardedAd.loadAd()
        }
    }
}

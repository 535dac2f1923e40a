/*
 * Receives BidMachine interstitial events and relays them to a NetworkCallbackInterface, tagging
 * each with the placement id and, for most events, the request id held on the shared
 * BidmachineNet. Load and impression events store the ad on BidmachineNet and set its
 * itLoadedRevenue from the auction price. Show failure, expiry and close reset that revenue to
 * zero. setCallbacks must be called before events arrive: while no callback is set, every handler
 * logs and returns without touching BidmachineNet. Every handler catches and logs its own
 * exceptions.
 */
package `in`.mellavo.admon.networks

import `in`.mellavo.admon.util.Logger

import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.utils.BMError

class BdInterstitialListener(private val bidmachineNet: BidmachineNet, private val networkPlacementId: String) : InterstitialListener {

    /**
     * This is null until setCallbacks is called, and passing null again makes later events no-ops.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null

    fun setCallbacks(callback: NetworkCallbackInterface?) {
        networkCallbacks = callback
    }

    override fun onAdLoaded(ad: InterstitialAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d(
                    "PostBid:",
                    "Bidmachine: interstitial: onAdLoaded, pbNetworkCallbacks is null, returning"
                )
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdLoaded.")
            bidmachineNet.interstitialAd = ad
            // A missing auction result or price yields 0.0 revenue.
            bidmachineNet.itLoadedRevenue = bidmachineNet.interstitialAd?.auctionResult?.price ?: 0.0

            // Dividing by 1000 scales the price, so a price of 2.5 is stored and reported as
            // 0.0025.
            bidmachineNet.itLoadedRevenue /= 1000
            Logger.d(
                "PostBid:",
                "Bidmachine: interstitial: onAdLoaded Revenue: " + bidmachineNet.itLoadedRevenue
            )
            val creativeId: String? = ad.auctionResult?.creativeId
            // The network name reported here is 'bd', while onAdImpression reports 'bidmachine'.
            networkCallbacks?.onAdLoaded(networkPlacementId, bidmachineNet.itLoadedRevenue, "bd", creativeId)
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }
    }

    /**
     * Forwards the BMError message and leaves the revenue and the stored ad unchanged.
     */
    override fun onAdLoadFailed(ad: InterstitialAd, error: BMError) {
        try {
            if (networkCallbacks == null) {
                Logger.d(
                    "PostBid:",
                    "Bidmachine: interstitial: onAdLoadFailed, pbNetworkCallbacks is null, returning"
                )
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdLoadFail. Error: " + error)
            networkCallbacks?.onAdLoadFailed(networkPlacementId, "bd", error.message, bidmachineNet.instanceRequestId)
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }
    }

    override fun onAdImpression(ad: InterstitialAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d(
                    "PostBid:",
                    "Bidmachine: interstitial: onAdDisplayed, pbNetworkCallbacks is null, returning"
                )
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdDisplayed.")
            // Revenue is recomputed from the shown ad rather than reused from onAdLoaded, so the
            // reported value follows this ad's auction price.
            bidmachineNet.interstitialAd = ad
            bidmachineNet.itLoadedRevenue = bidmachineNet.interstitialAd?.auctionResult?.price ?: 0.0

            bidmachineNet.itLoadedRevenue /= 1000
            networkCallbacks?.onAdDisplayed(
                networkPlacementId, bidmachineNet.itLoadedRevenue, "bidmachine", bidmachineNet.instanceRequestId
            )
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }
    }

    override fun onAdShowFailed(ad: InterstitialAd, error: BMError) {
        try {
            if (networkCallbacks == null) {
                Logger.d(
                    "PostBid:",
                    "Bidmachine: interstitial: onAdDisplayFailed, pbNetworkCallbacks is null, returning"
                )
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdDisplayFailed.")
            // Because revenue is zeroed before the callback, anything that reads itLoadedRevenue
            // during onAdDisplayFailed sees 0.0.
            bidmachineNet.itLoadedRevenue= 0.0
            networkCallbacks?.onAdDisplayFailed(networkPlacementId, bidmachineNet.instanceRequestId, error.toString())
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }
    }

    override fun onAdClicked(ad: InterstitialAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Bidmachine: interstitial: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdClicked.")
            networkCallbacks?.onAdClicked(networkPlacementId, bidmachineNet.instanceRequestId)
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }
    }

    /**
     * Expiry only clears the revenue; no callback method is invoked for it.
     */
    override fun onAdExpired(ad: InterstitialAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d(
                    "PostBid:",
                    "Bidmachine: interstitial: onAdExpired, pbNetworkCallbacks is null, returning"
                )
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdExpired:");
            bidmachineNet.itLoadedRevenue = 0.0
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex);
        }
    }

    /**
     * userInteracted is not used; the close is relayed as onAdHidden after the revenue is cleared.
     */
    override fun onAdClosed(ad: InterstitialAd, userInteracted: Boolean) {
        try {
            if (networkCallbacks == null) {
                Logger.d(
                    "PostBid:",
                    "Bidmachine: interstitial: onAdHidden, pbNetworkCallbacks is null, returning"
                )
                return
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: onAdHidden.")
            bidmachineNet.itLoadedRevenue = 0.0
            networkCallbacks?.onAdHidden(networkPlacementId, bidmachineNet.instanceRequestId)
        } catch (ex: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", ex)
        }
    }
}

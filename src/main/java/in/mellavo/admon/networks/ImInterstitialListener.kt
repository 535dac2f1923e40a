/*
 * Receives InMobi interstitial events and forwards them to the mediation callbacks, tagged with
 * the placement id and with the request id held by the owning InmobiNet. Each handler returns
 * early when no callbacks are set, so events arriving after setCallbacks(null) are dropped. Load
 * and display events write the bid, divided by 1000, into the owner's itLoadedRevenue. Display
 * failure and dismissal reset it to 0.0, so the stored revenue only reflects an ad that is loaded
 * or showing.
 */
package `in`.mellavo.admon.networks

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import `in`.mellavo.admon.util.Logger

class ImInterstitialListener(
    private val inmobiNet: InmobiNet,
    private val networkPlacementId: String
) :
    InterstitialAdEventListener() {
    /**
     * Null until setCallbacks is called; passing null stops all forwarding.
     */
    private var networkCallbacks: NetworkCallbackInterface? = null

    fun setCallbacks(callback: NetworkCallbackInterface?) {
        networkCallbacks = callback
    }

    override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: interstitial: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Inmobi: interstitial: onAdLoaded.")
            // The bid is divided by 1000, so a bid of 2.5 is reported as 0.0025.
            inmobiNet.itLoadedRevenue = info.bid / 1000
            Logger.d("PostBid:", "Inmobi: interstitial: onAdLoaded Revenue: " + inmobiNet.itLoadedRevenue)
            networkCallbacks?.onAdLoaded(networkPlacementId, inmobiNet.itLoadedRevenue, "im", info.creativeID)
        } catch (e: java.lang.Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: interstitial: onAdLoadFail, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Inmobi: interstitial: onAdLoadFail. Error: $status")
            var errorDesc = "request_failed"
            // Falls back to a fixed description when the status carries no message.
            if (status.message != null) {
                errorDesc = status.message!!
            }
            networkCallbacks?.onAdLoadFailed(networkPlacementId, "im", errorDesc, inmobiNet.instanceRequestId)
        } catch (e: java.lang.Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: interstitial: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Inmobi: interstitial: onAdDisplayed.")
            // Revenue is recomputed from the bid seen at display time, which replaces the
            // load-time value.
            inmobiNet.itLoadedRevenue = info.bid / 1000
            networkCallbacks?.onAdDisplayed(networkPlacementId, inmobiNet.itLoadedRevenue, "inmobi", inmobiNet.instanceRequestId)
        } catch (e: java.lang.Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdDisplayFailed(ad: InMobiInterstitial) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: interstitial: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Inmobi: interstitial: onAdDisplayFailed.")
            // Cleared so the owner reports no revenue for an ad that failed to show.
            inmobiNet.itLoadedRevenue = 0.0
            networkCallbacks?.onAdDisplayFailed(
                networkPlacementId,
                inmobiNet.instanceRequestId,
                "error_unspecified"
            )
        } catch (e: java.lang.Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdClicked(ad: InMobiInterstitial, params: Map<Any, Any>?) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: interstitial: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Inmobi: interstitial: onAdClicked.")
            // Only the placement and request ids are forwarded; the click parameters are not
            // passed on.
            networkCallbacks?.onAdClicked(networkPlacementId, inmobiNet.instanceRequestId)
        } catch (e: java.lang.Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdDismissed(ad: InMobiInterstitial) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Inmobi: interstitial: onAdHidden, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Inmobi: interstitial: onAdHidden.")
            // The shown ad is finished, so its revenue no longer counts.
            inmobiNet.itLoadedRevenue = 0.0
            networkCallbacks?.onAdHidden(networkPlacementId, inmobiNet.instanceRequestId)
        } catch (e: java.lang.Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }
}

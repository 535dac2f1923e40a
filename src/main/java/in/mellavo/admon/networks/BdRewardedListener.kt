/*
 * Adapts BidMachine rewarded-ad events into calls on a NetworkCallbackInterface, tagging each with
 * the placement id given at construction. It shares state with the BidmachineNet passed in. Load
 * and impression events store the ad and a revenue figure there, and show failure, expiry and
 * close reset that figure to 0.0. Every forwarded event except load success also carries that
 * object's instanceRequestId. setCallbacks must be called before events arrive; until then each
 * handler logs and returns without touching any state. Reward delivery spans two events:
 * onAdRewarded only sets a flag, and onAdClosed reports the reward before reporting the ad hidden.
 */
package `in`.mellavo.admon.networks

import `in`.mellavo.admon.util.Logger
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.utils.BMError

/**
 * Keeps no ad reference of its own; handlers read and write rewardedAd, rvLoadedRevenue and
 * instanceRequestId on the shared BidmachineNet.
 */
class BdRewardedListener(private val bidmachineNet: BidmachineNet,private val networkPlacementId:String): RewardedListener {
    private var networkCallbacks: NetworkCallbackInterface? = null
    // Set by onAdRewarded; the reward itself is delivered in onAdClosed.
    private var shouldGrantReward = false

    /**
     * Replaces any earlier callback. Passing null turns every later event into a logged no-op.
     */
    fun setCallbacks(callback: NetworkCallbackInterface?) {
        this.networkCallbacks = callback
    }

    override fun onAdLoaded(bdRewardedAd: RewardedAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Bidmachine: rewarded: onAdLoaded, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdLoaded.")

            this.bidmachineNet.rewardedAd = bdRewardedAd
            // Revenue is the auction result's price, or 0.0 when the ad has no auction result. For
            // example, a price of 2.5 becomes 0.0025 after the division below.
            this.bidmachineNet.rvLoadedRevenue = if(this.bidmachineNet.rewardedAd?.auctionResult != null)
                    this.bidmachineNet.rewardedAd!!.auctionResult!!.price
            else
                0.0

            this.bidmachineNet.rvLoadedRevenue/=1000 // scale the reported price down by 1000
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdLoaded Revenue: ${this.bidmachineNet.rvLoadedRevenue}")

            // creativeId may be null and is forwarded as is.
            val creativeId: String? = bdRewardedAd.auctionResult?.creativeId
            networkCallbacks!!.onAdLoaded(
                    networkPlacementId,
                    bidmachineNet.rvLoadedRevenue,
                    "bd",
                    creativeId
            )

        } catch (e: Exception) {
            // Each handler swallows any Exception after logging it, so a failing callback never
            // propagates back into the SDK.
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdLoadFailed(bdRewardedAd: RewardedAd, error: BMError) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Bidmachine: rewarded: onAdLoadFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdLoadFail. Error: $error")

            // Passes only the SDK error's message plus the current request id, so the receiver can
            // match the failure to its request.
            networkCallbacks!!.onAdLoadFailed(
                    networkPlacementId,
                    "bd",
                    error.message,
                    bidmachineNet.instanceRequestId
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdImpression(bdRewardedAd: RewardedAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Bidmachine: rewarded: onAdDisplayed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdDisplayed.")

            // Stores the ad and recomputes revenue from this event's ad instead of reusing the
            // load-time value. Show failure, expiry and close all zero that value, so the figure
            // sent here does not depend on what earlier events left behind.
            bidmachineNet.rewardedAd = bdRewardedAd
            bidmachineNet.rvLoadedRevenue = if(bidmachineNet.rewardedAd?.auctionResult != null)
                bidmachineNet.rewardedAd!!.auctionResult!!.price
            else
                0.0

            bidmachineNet.rvLoadedRevenue/=1000 // scale the reported price down by 1000

            networkCallbacks!!.onAdDisplayed(
                    networkPlacementId,
                    bidmachineNet.rvLoadedRevenue,
                    "bidmachine",
                    bidmachineNet.instanceRequestId
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdShowFailed(bdRewardedAd: RewardedAd, error: BMError) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Bidmachine: rewarded: onAdDisplayFailed, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdDisplayFailed.")
            // Clears revenue so BidmachineNet holds no figure for an ad that failed to show.
            bidmachineNet.rvLoadedRevenue = 0.0

            // Sends the full error.toString() here, unlike load failure, which sends only the
            // message.
            networkCallbacks!!.onAdDisplayFailed(networkPlacementId, bidmachineNet.instanceRequestId,
                    error.toString())
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdClicked(bdRewardedAd: RewardedAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Bidmachine: rewarded: onAdClicked, pbNetworkCallbacks is null, returning")
                return
            }

            Logger.d("PostBid:", "Bidmachine: rewarded: onAdClicked.")

            networkCallbacks!!.onAdClicked(networkPlacementId, bidmachineNet.instanceRequestId)
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdExpired(bdRewardedAd: RewardedAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Bidmachine: rewarded: onAdExpired, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdExpired:")
            // Expiry only clears revenue; no callback is notified.
            bidmachineNet.rvLoadedRevenue = 0.0
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdClosed(bdRewardedAd: RewardedAd, closeFinished: Boolean) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Bidmachine: rewarded: onAdHidden, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdHidden.")
            bidmachineNet.rvLoadedRevenue = 0.0

            // Grant only if onAdRewarded has fired.
            if (shouldGrantReward) {
                // The reward is reported before onAdHidden, so the receiver learns of the reward
                // first.
                networkCallbacks!!.onUserRewarded(
                        networkPlacementId,
                        bidmachineNet.instanceRequestId,
                )
            }

            // onAdHidden is sent whether or not a reward was granted.
            networkCallbacks!!.onAdHidden(networkPlacementId, bidmachineNet.instanceRequestId)

        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    override fun onAdRewarded(bdRewardedAd: RewardedAd) {
        try {
            if (networkCallbacks == null) {
                Logger.d("PostBid:", "Bidmachine: rewarded: onAdRewarded, pbNetworkCallbacks is null, returning")
                return
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: onAdRewarded.")
            // Defer actual reward delivery to onAdClosed — see field comment above.
            shouldGrantReward = true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }
}

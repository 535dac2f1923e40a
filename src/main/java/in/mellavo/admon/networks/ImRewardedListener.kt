/*
 * Relays InMobi interstitial events for a rewarded placement to a NetworkCallbackInterface,
 * tagging each with the placement id given at construction. Revenue and the request id are shared
 * with the owning InmobiNet: load and display write its rvLoadedRevenue from the bid, display
 * failure and dismissal reset it to 0.0, and most reports read its instanceRequestId. setCallbacks
 * must run before events arrive, since every handler logs and returns when no callbacks are set.
 * The reward is held in a flag between onRewardsUnlocked and onAdDismissed, so a dismissal reports
 * the reward first and the hide second.
 */
package `in`.mellavo.admon.networks

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import `in`.mellavo.admon.util.Logger

class ImRewardedListener constructor(
  private val inmobiNet: InmobiNet,
  private val networkPlacementId: String
) :
  InterstitialAdEventListener() {
  /**
   * Set by onRewardsUnlocked and read and cleared in onAdDismissed, so the reward is reported at
   * dismissal rather than when it unlocks.
   */
  private var shouldGrantReward: Boolean = false
  private var networkCallbacks: NetworkCallbackInterface? = null

  fun setCallbacks(callback: NetworkCallbackInterface?) {
    this.networkCallbacks = callback
  }

  /**
   * Stores the bid divided by 1000 on the shared InmobiNet before reporting it. For example, a bid
   * of 1.5 is stored and reported as 0.0015. The creative id goes in the slot where other events
   * pass the request id. Any exception is logged and is not thrown back to the SDK.
   */
  override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
    try {
      if (networkCallbacks == null) {
        Logger.d(
          "PostBid:",
          "Inmobi: rewarded: onAdLoaded, pbNetworkCallbacks is null, returning"
        )
        return
      }
      Logger.d("PostBid:", "Inmobi: rewarded: onAdLoaded.")
      inmobiNet.rvLoadedRevenue = adMetaInfo.bid / 1000
      Logger.d(
        "PostBid:",
        "Inmobi: rewarded: onAdLoaded Revenue: ${inmobiNet.rvLoadedRevenue}"
      )
      networkCallbacks?.onAdLoaded(
        networkPlacementId,
        inmobiNet.rvLoadedRevenue,
        "im",
        adMetaInfo.creativeID
      )
    } catch (exception: Exception) {
      Logger.e("MultiMediation:", "Exception occurred", exception)
    }
  }

  override fun onAdLoadFailed(
    inMobiInterstitial: InMobiInterstitial,
    inMobiAdRequestStatus: InMobiAdRequestStatus
  ) {
    try {
      if (networkCallbacks == null) {
        Logger.d(
          "PostBid:",
          "Inmobi: rewarded: onAdLoadFail, pbNetworkCallbacks is null, returning"
        )
        return
      }
      Logger.d("PostBid:", "Inmobi: rewarded: onAdLoadFail. Error: ${inMobiAdRequestStatus.message}")
      // A null status message becomes "request_failed", so onAdLoadFailed always receives a
      // non-null string.
      val errorMessage =
        if (inMobiAdRequestStatus.message == null) "request_failed" else inMobiAdRequestStatus.message!!
      networkCallbacks?.onAdLoadFailed(
        networkPlacementId,
        "im",
        errorMessage,
        inmobiNet.instanceRequestId
      )
    } catch (exception: Exception) {
      Logger.e("MultiMediation:", "Exception occurred", exception)
    }
  }

  override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
    try {
      if (networkCallbacks == null) {
        Logger.d(
          "PostBid:",
          "Inmobi: rewarded: onAdDisplayed, pbNetworkCallbacks is null, returning"
        )
        return
      }
      Logger.d("PostBid:", "Inmobi: rewarded: onAdDisplayed.")
      // Recomputes revenue from the meta info given at display, replacing the value stored at
      // load.
      inmobiNet.rvLoadedRevenue = adMetaInfo.bid / 1000
      networkCallbacks?.onAdDisplayed(
        networkPlacementId,
        inmobiNet.rvLoadedRevenue,
        "inmobi",
        inmobiNet.instanceRequestId
      )
    } catch (exception: Exception) {
      Logger.e("MultiMediation:", "Exception occurred", exception)
    }
  }

  override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
    try {
      if (networkCallbacks == null) {
        Logger.d(
          "PostBid:",
          "Inmobi: rewarded: onAdDisplayFailed, pbNetworkCallbacks is null, returning"
        )
        return
      }
      Logger.d("PostBid:", "Inmobi: rewarded: onAdDisplayFailed.")
      // Clears the revenue stored at load or display before reporting the failure.
      inmobiNet.rvLoadedRevenue = 0.0
      networkCallbacks?.onAdDisplayFailed(
        networkPlacementId,
        inmobiNet.instanceRequestId,
        "error_unspecified"
      )
    } catch (exception: Exception) {
      Logger.e("MultiMediation:", "Exception occurred", exception)
    }
  }

  override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>?) {
    try {
      if (networkCallbacks == null) {
        Logger.d("PostBid:", "Inmobi: rewarded: onAdClicked, pbNetworkCallbacks is null, returning")
        return
      }
      Logger.d("PostBid:", "Inmobi: rewarded: onAdClicked.")
      networkCallbacks?.onAdClicked(
        networkPlacementId,
        inmobiNet.instanceRequestId
      )
    } catch (exception: Exception) {
      Logger.e("MultiMediation:", "Exception occurred", exception)
    }
  }

  override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
    // The flag is read and cleared before the callback check. As a result, a reward unlocked for
    // this ad never carries over to the next one, even when no callbacks are set.
    val grantReward = shouldGrantReward
    shouldGrantReward = false
    if (networkCallbacks == null) {
      Logger.d("PostBid:", "Inmobi: rewarded: onAdHidden, pbNetworkCallbacks is null, returning")
      return
    }
    Logger.d("PostBid:", "Inmobi: rewarded: onAdHidden.")
    inmobiNet.rvLoadedRevenue = 0.0
    // onUserRewarded fires only if onRewardsUnlocked set the flag since the last dismissal, and it
    // always fires before onAdHidden.
    if (grantReward)
      networkCallbacks?.onUserRewarded(networkPlacementId, inmobiNet.instanceRequestId)
    networkCallbacks?.onAdHidden(networkPlacementId, inmobiNet.instanceRequestId)
  }

  override fun onRewardsUnlocked(
    inMobiInterstitial: InMobiInterstitial,
    map: Map<Any, Any>?
  ) {
    if (networkCallbacks == null) {
      Logger.d(
        "PostBid:",
        "Inmobi: rewarded: onRewardsUnlocked, pbNetworkCallbacks is null, returning"
      )
      return
    }
    Logger.d("PostBid:", "Inmobi: rewarded: onRewardsUnlocked.")

    // Set only when callbacks exist, so a reward unlocked while callbacks are null is dropped.
    this.shouldGrantReward = true
  }
}

package `in`.mellavo.admon.feature.customAdapter.interfaces

/**
 * Rewarded events of the external custom adapter flow, forwarded to the mediation that asked.
 */
interface EcaRewardedAdListener {
    fun onRewardedAdLoaded(extraInfo: Map<String, String>?)

    fun onRewardedAdLoadFailed(adapterError: Int)

    fun onRewardedAdDisplayed(extraInfo: Map<String, String>?)

    fun onRewardedAdDisplayFailed(adapterError: Int)

    fun onRewardedAdClicked()

    fun onRewardedAdVideoStarted()

    fun onRewardedAdVideoCompleted()

    fun onRewardedAdHidden()

    fun onUserRewarded(rewardAmount: Int?)
}

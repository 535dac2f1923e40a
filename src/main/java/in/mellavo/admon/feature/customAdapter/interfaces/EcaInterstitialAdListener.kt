package `in`.mellavo.admon.feature.customAdapter.interfaces

/**
 * Interstitial events of the external custom adapter flow, forwarded to the mediation that asked.
 */
interface EcaInterstitialAdListener {
    fun onInterstitialAdLoaded(extraInfo: Map<String, String>?)

    fun onInterstitialAdLoadFailed(errorCode: Int)

    fun onInterstitialAdDisplayed(extraInfo: Map<String, String>?)

    fun onInterstitialAdDisplayFailed(errorCode: Int)

    fun onInterstitialAdClicked()

    fun onInterstitialAdHidden()
}

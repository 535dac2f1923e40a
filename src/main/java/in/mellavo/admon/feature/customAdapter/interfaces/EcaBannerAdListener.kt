package `in`.mellavo.admon.feature.customAdapter.interfaces

/**
 * Banner events of the external custom adapter flow, forwarded to the mediation that asked.
 */
interface EcaBannerAdListener {
    fun onAdViewAdLoaded(view: Any?, extraInfo: Map<String, String>?)

    fun onAdViewAdLoadFailed(errorCode: Int)

    fun onAdViewAdDisplayed()

    fun onAdViewAdDisplayFailed(errorCode: Int)

    fun onAdViewAdClicked()

    fun onAdViewAdHidden()
}

/*
 * Receives ad lifecycle events from network adapters. Each event is tied to a placement id and,
 * for failures, display and later events, to the request id of the ad instance.
 */
package `in`.mellavo.admon.networks

interface NetworkCallbackInterface {
  /**
   * actualNetworkName defaults to null for callers that pass four arguments.
   */
  fun onAdLoaded(
    networkPlacementId: String,
    revenue: Double,
    networkKey: String,
    creativeId: String?,
    actualNetworkName: String? = null
  )

  fun onAdLoadFailed(
    networkPlacementId: String,
    networkKey: String,
    errorMessage: String,
    requestId: Int
  )

  fun onSdkInitialized(network: String)

  fun onAdDisplayed(
    networkPlacementId: String,
    revenue: Double,
    network: String,
    requestId: Int
  )

  fun onAdDisplayFailed(networkPlacementId: String, requestId: Int, errorMessage: String)

  fun onAdClicked(networkPlacementId: String, requestId: Int)

  fun onAdHidden(networkPlacementId: String, requestId: Int)

  fun onUserRewarded(networkPlacementId: String, requestId: Int)
}

/*
 * Declares what each post-bid network adapter provides: floor-based load and show requests per ad
 * type, a loss notification with destroy, request termination and an active-request check.
 */
package `in`.mellavo.admon.adSources.postbid.networks

interface PbNetworkInterface {
    fun sendInterLoadRequest(interFloor: Double, requestId: Int): Boolean
    fun sendRewardedLoadRequest(rvFloor: Double, requestId: Int): Boolean
    fun sendInterShowRequest(): Boolean
    fun sendRewardedShowRequest(): Boolean
    fun sendLossNotifAndDestroy(
        adType: Int,
        adKey: String,
        floor: Double,
        postBidInfo: MutableMap<String, String>
    ): Boolean

    fun terminateRequest(adType: Int, adRequestId: Int)
    fun isRequestActive(adType: Int): Boolean
}

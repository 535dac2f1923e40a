/*
 * Reports a failed ad display and resets the loaded-ad state. It sends "view_fail" tracking and
 * notifies the callback, then clears the loaded network, revenue and unit, marks the show done
 * with a fresh request pending, and checks whether a reload is needed.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.util.MediationUtil

suspend fun PbAdModel.onAdDisplayFailed(
    requestId: Int,
    adUnitId: String,
    networkPlacement: String,
    errorMessage: String
) {
    val commonTrackingValues = this.getCommonTrackingValues()
    commonTrackingValues["requestId"] = requestId.toString()
    commonTrackingValues["network"] = loadedNetwork
    // Revenue is scaled by 1000 before formatting, so 0.002 becomes 2.0 and is written without
    // scientific notation.
    commonTrackingValues["current_used_cpm"] = MediationUtil.toNonScientificString(loadedRevenue * 1000)
    commonTrackingValues["networkPlacementID"] = networkPlacement

    PostBidAds.sendPostBidTracking("view_fail", this.mediationAdType, commonTrackingValues)
    this.postBidAdsCallback.onAdDisplayFailed(adUnitId, networkPlacement, requestId, errorMessage)
    // The reset comes after the tracking map has already copied the loaded network and revenue.
    this.loadedNetwork = ""
    this.loadedRevenue = 0.0
    this.loadedAdUnitDetails = null
    this.isAdShowCompleted = true
    this.sendingFreshRequest = true
    checkReloadRequired()
}

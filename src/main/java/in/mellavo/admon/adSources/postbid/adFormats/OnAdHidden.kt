/*
 * Handles an ad being closed. It always sends "close" tracking. It also sends "grant" tracking
 * with the seconds the ad was shown, but only for a unit with mediationAdType 1 and gamePlacement
 * 3 that is not RV_BACKFILL. It then notifies the callback and resets the loaded-ad state and
 * display time before checking for a reload.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.util.MediationUtil

suspend fun PbAdModel.onAdHidden(
    requestId: Int,
    adUnitId: String,
    networkPlacement: String
) {
    val commonTrackingValues = this.getCommonTrackingValues()
    commonTrackingValues["requestId"] = requestId.toString()
    commonTrackingValues["network"] = loadedNetwork
    commonTrackingValues["networkPlacementID"] = networkPlacement

    PostBidAds.sendPostBidTracking("close", this.mediationAdType, commonTrackingValues)
    // If the id matches no known unit, this returns null and no grant is sent.
    val hiddenAdUnit = this.decisionMaker.getAdUnitForAdUnitId(adUnitId)

    // Grant tracking only for ad units of type 1 with game placement 3, excluding RV_BACKFILL
    if (hiddenAdUnit != null && hiddenAdUnit.mediationAdType == 1 &&
        hiddenAdUnit.gamePlacement == 3 &&
        hiddenAdUnit.name != "RV_BACKFILL"
    ) {
        // A zero start time sends an empty value. Otherwise the elapsed milliseconds are divided
        // by 1000 and truncated, so 12,750 ms gives "12".
        commonTrackingValues["adDisplayTime"] =
            if (this.adDisplayTime == 0L) "" else (((MediationUtil.getCurrentTimestampMs() - this.adDisplayTime) / 1000).toInt()).toString()
        PostBidAds.sendPostBidTracking("grant", this.mediationAdType, commonTrackingValues)
    }

    this.postBidAdsCallback.onAdHidden(adUnitId, networkPlacement, requestId)
    this.loadedNetwork = ""
    this.loadedRevenue = 0.0
    this.loadedAdUnitDetails = null
    this.isAdShowCompleted = true
    this.sendingFreshRequest = true
    // Zeroing makes a later grant report empty unless a new display start is recorded.
    this.adDisplayTime = 0
    checkReloadRequired()
}

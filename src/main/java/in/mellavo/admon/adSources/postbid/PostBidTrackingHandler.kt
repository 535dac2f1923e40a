/*
 * Builds post-bid tracking events and sends them as "ad_tracking_pb" through TrackingManager.
 * sendPostBidTracking finds the post-bid ad unit for the ad type through the shared decision maker
 * and reads string fields from the tracking map. It then builds a different "@"-joined payload for
 * each event type. Request events go through requestTracking, which also reports to unified
 * tracking. getTrackS builds the ranked-cpm slot string used by the request, load, load_fail and
 * destroy events. Exceptions raised while building a payload are logged, not propagated.
 */
package `in`.mellavo.admon.adSources.postbid

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * All rank, cpm-ordering and ad-unit lookups go through decisionMaker, so each payload reflects
 * its state at the moment the event is sent.
 */
class PostBidTrackingHandler(private val decisionMaker: MultiMediationDecisionMaker) {

    /**
     * Sends nothing for a trackType that matches no branch. Only the ad unit, not the map, decides
     * whether the call proceeds.
     */
    fun sendPostBidTracking(trackType: String?, adType: Int, trackingData: Map<String, String>) {
        try {
            // adType 1 looks up the unit named PB_INTERSTITIAL_AD_UNIT_NAME and adType 3 the one
            // named PB_REWARDED_AD_UNIT_NAME. Any other type, or a lookup returning null, ends the
            // call without tracking.
            val adUnit = when (adType) {
                1 -> decisionMaker.getAdUnitForAdUnitName(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)
                3 -> decisionMaker.getAdUnitForAdUnitName(PostBidConstants.PB_REWARDED_AD_UNIT_NAME)
                else -> null
            } ?: return

            // Missing keys become empty strings, so every payload keeps its "@" field positions
            // even with no data.
            val networkName = trackingData["network"] ?: ""
            val networkPlacementId = trackingData["networkPlacementID"] ?: ""
            val error = trackingData["error"] ?: ""
            val loadedStartTime = trackingData["freshRequestTime"] ?: ""
            val loadedFailedStartTime = trackingData["retryRequestTime"] ?: ""
            val loadedEndTime = trackingData["lastLoadTime"] ?: ""
            val showTimeCpm = trackingData["toBeShownLoadTime"] ?: ""
            val sessionCount = trackingData["sessionCount"] ?: ""
            val requestId = trackingData["requestId"] ?: ""
            val originalCpmValue = trackingData["average_cpm"] ?: ""
            val cpmValue = trackingData["current_used_cpm"] ?: ""
            val adLoadingTime = trackingData["adDisplayTime"] ?: ""

            val screen = AdmonMediation.instance.applicationData.screen

            when (trackType) {
                "request" -> {
                    requestTracking(adType, adUnit, trackType, trackingData)
                }

                "load" -> {
                    // format carries the unit's rank among loaded units of this placement, as
                    // given by the decision maker.
                    val format: String = (decisionMaker.getAdUnitRankForPlacement(adType, adUnit.name)).toString()
                    // Six fields: fresh, retry and last load times, request id, session count,
                    // then the unit's current retry count.
                    val remark = "$loadedStartTime@$loadedFailedStartTime@$loadedEndTime@${requestId}@${sessionCount}@${adUnit.retryCount}"
                    val cpm = "${networkName}@${cpmValue}"
                    val slot = "${getTrackS(adType)}@${originalCpmValue}"
                    TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), trackType, format, remark, cpm, slot)
                }

                "load_fail" -> {
                    val remark = "$loadedStartTime@$loadedFailedStartTime@$loadedEndTime@${requestId}@${sessionCount}@${adUnit.retryCount}"
                    val slot = "${getTrackS(adType)}@${originalCpmValue}"
                    TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), trackType, networkName, remark, error, slot)
                }

                "view_request" -> {
                    var remark: String
                    val sortedcpm = decisionMaker.getSortedCpmArray(adType, true)
                    // A null or empty cpm ranking skips the event entirely.
                    if (sortedcpm != null && sortedcpm.isNotEmpty()) {
                        remark = showTimeCpm + "@" + requestId + "@" + sessionCount
                        // Prefixes the joined entries with their count, e.g. entries "A:1" and
                        // "B:0.5" give "2@A:1^B:0.5".
                        val useCpm = "${sortedcpm.size}@${java.lang.String.join("^", *sortedcpm)}"
                        val cpm = "${adUnit.adUnitId}@${sortedcpm[0]}"
                        val key = screen + "@" + adUnit.trackAdType
                        TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), trackType, key, remark, useCpm, cpm)
                    }
                }

                "view", "view_fail" -> {
                    val cpmComparisonMultiplier = decisionMaker.getCpmComparisonMultiplier(adUnit)
                    val adjustedCpm = cpmValue.toDouble() * cpmComparisonMultiplier
                    val sortedcpm = decisionMaker.getSortedCpmArray(adType, true)
                    // With no ranking, "@@" still fills the three top-cpm fields with empty
                    // values.
                    var topCpm = "@@"
                    if (sortedcpm != null && sortedcpm.isNotEmpty()) {
                        // Ranking entries have the form "name:cpm"; the part before the first ":"
                        // names the top unit. A name with no unit makes the !! throw, which the
                        // outer catch handles.
                        val topAdUnitName = sortedcpm[0].split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                        val topAdUnit = decisionMaker.getAdUnitForAdUnitName(topAdUnitName)!!
                        // For example, a top unit "X" with cpm 2.5 gives "X:2.5@X@", leaving the
                        // last field for the adjusted value.
                        topCpm = "${topAdUnit.name}:${MediationUtil.toNonScientificString(topAdUnit.cpm)}@${topAdUnit.name}@"
                        // A rewarded unit on top of an interstitial request also reports its adjusted cpm
                        if (topAdUnit.gamePlacement == 3 && adType == 1) {
                            val adjustedTopCpm = topAdUnit.cpm * decisionMaker.getCpmComparisonMultiplier(adUnit)
                            topCpm = topCpm + MediationUtil.toNonScientificString(adjustedTopCpm)
                        }
                    }
                    // The configured force-close time is sent in the slot field next to the unit
                    // and network placement ids.
                    val forceCloseTime = AdmonMediation.instance.featureController.forceClose.getForceCloseTime()
                    val remark = "$showTimeCpm@${adUnit.adTimeSinceView}@$requestId@$sessionCount"
                    val cpm = "$networkName@$cpmValue@${adUnit.name}:${MediationUtil.toNonScientificString(adjustedCpm)}@$topCpm"
                    val slot = "${adUnit.adUnitId}@$networkPlacementId@$forceCloseTime"
                    val key = screen + "@" + adUnit.trackAdType
                    TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), trackType, key, remark, cpm, slot)
                }

                "view_caching_cpm" -> {
                    var remarkCacheCpm: String
                    // Passes false where the other events pass true, so this payload reports the
                    // ranking the decision maker returns for that flag.
                    val sortedcpm = decisionMaker.getSortedCpmArray(adType, false)
                    if (sortedcpm != null && sortedcpm.isNotEmpty()) {
                        remarkCacheCpm = requestId + "@" + sessionCount
                        val useCpm = "${sortedcpm.size}@${java.lang.String.join("^", *sortedcpm)}"
                        val cpm = "${adUnit.adUnitId}@${networkPlacementId}@${adUnit.name}:${cpmValue}"
                        val key = screen + "@" + adUnit.trackAdType
                        TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), trackType, key, remarkCacheCpm, useCpm, cpm)
                    }
                }

                "click" -> {
                    val remark = "$requestId@$sessionCount"
                    val cpm = "${adUnit.adUnitId}@${networkPlacementId}"
                    // Click and close use the bare screen as key, without the unit's trackAdType
                    // suffix.
                    val key = screen
                    TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), trackType, key, remark, networkName, cpm)
                }

                "close" -> {
                    val remark = "$requestId@$sessionCount@${adUnit.adTimeSinceView}"
                    val cpm = "${adUnit.adUnitId}@${networkPlacementId}"
                    val key = screen
                    TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), trackType, key, remark, networkName, cpm)
                }

                "grant" -> {
                    val remark = "$requestId@$sessionCount@${adLoadingTime}"
                    val cpm = "${adUnit.adUnitId}@${networkPlacementId}"
                    val key = screen + "@" + adUnit.trackAdType
                    TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), trackType, key, remark, networkName, cpm)
                    // The same payload is sent a second time under the event name
                    // "grant_approved". Unified tracking is then notified with the unit.
                    val grantApprove = "grant_approved"
                    TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), grantApprove, key, remark, networkName, cpm)
                    AdmonMediation.instance.featureController.unifiedTracking.grantTracking(adUnit)
                }

                "destroy" -> {
                    // Rank and total loaded units occupy the key argument position here, and the
                    // request id and session count move to the next position.
                    val remark = "${decisionMaker.getAdUnitRankForPlacement(adType, adUnit.name)}@${decisionMaker.getTotalLoadedAdUnits(adType)}"
                    val cpm = "${networkName}@${cpmValue}"
                    val key = "${requestId}@${sessionCount}"
                    val slot = "${getTrackS(adType)}@${originalCpmValue}"
                    TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), trackType, remark, key, cpm, slot)
                }
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
    }

    /**
     * Sends the request event and then reports the unit and reason to unified tracking. It is
     * called only from the "request" branch, inside its try.
     */
    private fun requestTracking(adType: Int, adUnit: AdUnit, trackType: String, trackingData: Map<String, String>) {
        val googleRequestKey = trackingData["requestTrackG"] ?: ""
        val googleResponseKey = trackingData["requestTrackO"] ?: ""
        // The reason stays empty unless the map holds requestReason.
        var reason = ""
        if (trackingData["requestReason"] != null) {
            reason = trackingData["requestReason"].toString()
        }

        val requestId = trackingData["requestId"] ?: ""
        val sessionCount = trackingData["sessionCount"] ?: ""
        val originalCpmValue = trackingData["average_cpm"] ?: ""

        val key = "${requestId}@${sessionCount}@${adUnit.retryCount}"
        val cpm = "${getTrackS(adType)}@${originalCpmValue}"

        // Here the requestTrackO value fills the key position and requestTrackG the cpm position.
        TrackingManager.getInstance().track("ad_tracking_pb", MediationUtil.getTrackAdType(adUnit.gamePlacement), trackType, googleResponseKey, key, googleRequestKey, cpm)
        AdmonMediation.instance.featureController.unifiedTracking.requestTracking(adUnit, reason);
    }

    /**
     * Returns the top ranked entry, then "@" plus the first entry containing a post-bid unit name.
     * For example, the ranking "A:1.5","PB:0.8" (with PB matching a post-bid name) gives
     * "A:1.5@PB:0.8". If the top entry is itself post-bid, it appears twice.
     */
    private fun getTrackS(placementType: Int): String {
        try {
            val sortedCpm = decisionMaker.getSortedCpmArray(placementType, true)
            if (sortedCpm != null && sortedCpm.isNotEmpty()) {
                // An entry without ":" or with a non-numeric cpm throws here; the catch below then
                // makes the result empty.
                val amount = sortedCpm[0].split(":").toTypedArray()[1].toDouble()

                // The top entry is reported only when its cpm is positive.
                var slot: String = if (amount > 0) sortedCpm[0] else ""

                // The first post-bid entry is appended; with a zero cpm only the separator is added.
                for (cpm in sortedCpm) {
                    if (cpm.contains(PostBidConstants.PB_REWARDED_AD_UNIT_NAME) || cpm.contains(PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME)) {
                        val calc: String
                        if (cpm.split(":").toTypedArray()[1].toDouble() == 0.0) {
                            calc = "@"
                        } else {
                            calc = "@$cpm"
                        }
                        return slot + calc
                    }
                }
                // No post-bid entry in the ranking: only the top entry is returned, with no
                // separator.
                return slot
            }
        } catch (e: Exception) {
            Logger.e("PostBid:", "Exception occurred", e)
        }
        // Reached for a null or empty ranking, or after any parse failure.
        return ""
    }
}

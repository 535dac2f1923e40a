/*
 * Turns ad mediation events into analytics rows and sends them. Each public method gathers data
 * from three places: the ad unit passed in, the decision maker's sorted "name:cpm" lists filtered
 * to loaded units, and the session data on AdmonMediation. It packs that data into seven
 * positional strings and passes them to sendUnifiedTracking, which turns every ':' into '~' before
 * calling TrackingManager. Inside a column, '@' separates sub-fields and '#' separates list items.
 * initialize must run first, because all public methods except multiMedAdUnitInit check the flag
 * it sets.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.constants.MediationConstants
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.feature.historicalClient.HistoricalClient
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.networks.BidmachineNet
import `in`.mellavo.admon.networks.InmobiNet
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * Keeps only the two collaborators and the ready flag. Every event re-reads the decision maker and
 * AdmonMediation at call time, so a row shows the state at the moment it was built, not a cached
 * state.
 */
class UnifiedTracking {

    /**
     * Set only by initialize. It is read by almost every builder below, so calling any of them
     * before initialize throws UninitializedPropertyAccessException.
     */
    lateinit var decisionMaker: MultiMediationDecisionMaker
    /**
     * Supplies the per-placement game request counts and the impression counts since a timestamp
     * that appear in the view, grant, click, close and destroy rows.
     */
    internal lateinit var historicalClient: HistoricalClient
    /**
     * Guards the event methods. It turns true only after both lateinit fields are assigned, so a
     * true flag means both can be read.
     */
    private var isInitialized = false

    /**
     * Must be called before any tracking method. It can be called again to swap collaborators, and
     * the flag stays true.
     */
    internal fun initialize(historic: HistoricalClient) {
        // The !! throws if the mediation has no decision maker yet. That happens before
        // isInitialized is set, so a failed call leaves tracking disabled.
        decisionMaker = AdmonMediation.getInstance().mediation.multiMediationDecisionMaker!!
        this.historicalClient = historic
        this.isInitialized = true
    }

    /**
     * Sends one init_callback row. It puts the session number in columnA, the init status of each
     * mediation source in columnB and the init status of each network SDK in columnC.
     */
    fun initCallback() {
        if (!isInitialized) {
            Logger.d("Tracking:", "notInitialized: initCallback:")
            return
        }
        try {
            Logger.d("Tracking:", "initCallback: sending")
            val applicationData = AdmonMediation.getInstance().applicationData
            val sessionNumOfTheDay = applicationData.sessionNumOfTheDay.toString()
            // After filtering, this column reads like
            // "MAX~<status>@IS~<status>@ADMOB~<status>@POST~<status>@PRE~<status>", because
            // sendUnifiedTracking turns every ':' into '~'.
            val mediationSourceStatus = buildMediationSourceStatus()

            val networkStatusInfo = buildNetworkStatus()

            // The event value is empty here. Only the three columns carry data, in the order
            // session, source status, network status.
            sendUnifiedTracking(
                "ad_tracking_admon", "", "init_callback",
                "", sessionNumOfTheDay, mediationSourceStatus, networkStatusInfo
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * The id-and-label pairs are fixed, so the five labels always appear in this order, whatever
     * getInitStatusOfSource returns for each id.
     */
    private fun buildMediationSourceStatus(): String {
        // mediation source id paired with its tracking label
        val mediationSourceStatusList = listOf(
            Pair(1, "MAX"),
            Pair(4, "IS"),
            Pair(5, "ADMOB"),
            Pair(3, "POST"),
            Pair(6, "PRE")
        )
        // Each entry stringifies the return value of getInitStatusOfSource. The labels never
        // contain '@', so the join keeps one field per source.
        return mediationSourceStatusList.joinToString("@") {
            "${it.second}:${decisionMaker.getInitStatusOfSource(it.first)}"
        }
    }

    /**
     * Reads the static isInitialized of the two network classes in a fixed INM, BID order, joined
     * with '@', for example "INM:true@BID:false" before filtering.
     */
    private fun buildNetworkStatus(): String {
        val networkStatusList = listOf(
            "INM:${InmobiNet.isInitialized}",
            "BID:${BidmachineNet.isInitialized}"
        )
        return networkStatusList.joinToString("@")
    }

    /**
     * Builds one "PlacementName:enabled" entry for each placement in
     * MediationConstants.placementArray. It then adds one more entry for placement 6 that uses the
     * caller's audioAdsStatus instead of asking the decision maker.
     */
    private fun getPlacementEnabledStatus(audioAdsStatus: Boolean): List<String> {
        val placementEnabledStatus = mutableListOf<String>()
        MediationConstants.placementArray.forEach { gamePlacement ->
            val adUnitsForPlacement = decisionMaker.getEligibleAdUnitNamesForPlacement(gamePlacement)
            // A placement counts as enabled when its eligible-unit string has any non-whitespace
            // character. An empty or all-space result gives false.
            val placementEnabled = adUnitsForPlacement.isNotBlank()
            placementEnabledStatus.add(MediationUtil.getNameForGamePlacement(gamePlacement) + ":" + placementEnabled)
        }
        // This entry is added after the loop, so it is always the last '@' field of the
        // placement_type_info event value.
        placementEnabledStatus.add(
            MediationUtil.getNameForGamePlacement(6) + ":" + audioAdsStatus
        )
        return placementEnabledStatus
    }

    /**
     * Returns one "ID:a#b" entry per ad type. As a side effect it fills the caller-owned map from
     * mediation source id to ad unit names. The map is filled in place and never cleared here, so
     * callers pass a fresh map.
     */
    private fun getAdTypeUnitsInfo(mediationSourceArray: MutableMap<Int, MutableList<String>>): List<String> {
        val adTypeUnitInfoArray = mutableListOf<String>()
        MediationConstants.adTypeArray.forEach { mediationAdType ->
            val adUnitsForAdType = decisionMaker.getAdUnitsForAdType(mediationAdType)
            // Turning ':' into '#' before the split treats both characters as separators. For
            // example, "a:b#c" becomes ["a","b","c"]. An empty string gives [""], so the ad type
            // entry ends as "ID:".
            val adUnitArray = adUnitsForAdType.replace(":", "#").split("#")

            adUnitArray.forEach { adUnitName ->
                val sourceId = decisionMaker.getAdUnitForAdUnitName(adUnitName)?.mediationSource ?: return@forEach
                // getOrPut creates the list the first time a source id appears, so only sources
                // with at least one resolved unit get a key.
                val sourceAdUnitList = mediationSourceArray.getOrPut(sourceId) { mutableListOf() }
                sourceAdUnitList.add(adUnitName)
            }

            // The entry is rebuilt from the split list, so any ':' in the raw string shows up here
            // as '#'.
            val adTypeInfo = MediationUtil.getIdentifierForAdType(mediationAdType) + ":" + adUnitArray.joinToString(
                "#")
            adTypeUnitInfoArray.add(adTypeInfo)
        }
        return adTypeUnitInfoArray
    }

    /**
     * Walks the fixed source order from MediationConstants, not the map's keys. Sources with no
     * units still produce "NAME:@", and map keys outside that array are dropped.
     */
    private fun buildMediationSourceTrackingInfo(mediationSourceArray: Map<Int, List<String>>): String {
        val sourceTrackingInfoStringBuilder = StringBuilder()
        // Every entry ends with '@', including the last one. With two sources and units a and b
        // under the first only, the result is "S1:a#b@S2:@".
        MediationConstants.mediationSourceArray.forEach { sourceId ->
            sourceTrackingInfoStringBuilder.append(MediationUtil.getMediationSourceName(sourceId))
            sourceTrackingInfoStringBuilder.append(":")
            sourceTrackingInfoStringBuilder.append(mediationSourceArray[sourceId]?.joinToString("#") ?: "")
            // The trailing separator after the last source is kept as part of the format, not
            // trimmed.
            sourceTrackingInfoStringBuilder.append("@")
        }
        return sourceTrackingInfoStringBuilder.toString()
    }

    /**
     * Sends two rows from one snapshot. The first, placement_type_info, carries placement
     * enablement, the phase and init flags, and the ad-unit list per ad type. The second,
     * ad_unit_initialize, groups the same units by mediation source.
     */
    fun placementTypeInfo(
        selectiveInitStatus: Boolean,
        customAdUnitInitStatus: Boolean,
        audioAdsStatus: Boolean
    ) {
        try {
            if (!isInitialized) {
                Logger.d("Tracking:", "notInitialized: placementTypeInfo:")
                return
            }
            Logger.d("Tracking:", "placementTypeInfo: sending..")
            val mediationSourceArray = mutableMapOf<Int, MutableList<String>>()
            // This must run before buildMediationSourceTrackingInfo below, because it is what
            // fills mediationSourceArray. Without it, the second row would list every source as
            // empty.
            val adTypeUnitInfoArray = getAdTypeUnitsInfo(mediationSourceArray)
            val placementEnabledStatus = getPlacementEnabledStatus(audioAdsStatus)
            val applicationData = AdmonMediation.getInstance().applicationData
            val sessionNumOfTheDay = applicationData.sessionNumOfTheDay.toString()

            // columnB packs currentPhase, selectiveInitStatus and customAdUnitInitStatus as three
            // '@' fields. columnC joins the per-ad-type entries with '@'.
            sendUnifiedTracking(
                "ad_tracking_admon", "", "placement_type_info",
                placementEnabledStatus.joinToString("@"),
                sessionNumOfTheDay,
                "${applicationData.currentPhase}@$selectiveInitStatus@$customAdUnitInitStatus",
                adTypeUnitInfoArray.joinToString("@")
            )

            // Reuses the map filled above, so both rows describe the same set of ad units.
            sendUnifiedTracking(
                "ad_tracking_admon", "", "ad_unit_initialize",
                "", sessionNumOfTheDay, buildMediationSourceTrackingInfo(mediationSourceArray), ""
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * The adUnit argument only gates the call; none of its fields are read. The row covers all ad
     * units the decision maker reports, not just this one.
     */
    fun multiMedAdUnitInit(adUnit: AdUnit?) {
        if (adUnit == null) {
            return
        }
        val mediationSourceArray = mutableMapOf<Int, MutableList<String>>()
        // Called only for its effect on the map, which is why the returned list is ignored.
        getAdTypeUnitsInfo(mediationSourceArray)
        sendUnifiedTracking(
            "ad_tracking_admon", "", "ad_unit_initialize",
            "", AdmonMediation.getInstance().applicationData.sessionNumOfTheDay.toString(),
            buildMediationSourceTrackingInfo(mediationSourceArray), ""
        )
    }

    /**
     * Collects one eligible-names string per placement, then for each ad type keeps the whole
     * placement strings that mention that ad type's identifier. Entries are not split into single
     * names first.
     */
    private fun getEligibleAdUnitsForAllAdTypes(): List<String> {
        val adUnitsForAllPlacement = mutableListOf<String>()
        val adUnitsForAllAdTypes = mutableListOf<String>()
        MediationConstants.placementArray.forEach { gamePlacement ->
            adUnitsForAllPlacement.add(decisionMaker.getEligibleAdUnitNamesForPlacement(gamePlacement))
        }
        MediationConstants.adTypeArray.forEach { adType ->
            val identifier = MediationUtil.getIdentifierForAdType(adType)
            // distinct() removes placements whose strings are identical. The case-insensitive
            // contains() tests the identifier anywhere in the string. With placement strings "X_a"
            // and "Y_b" and identifier "x", only "X_a" is kept.
            val adUnitsForAdType = adUnitsForAllPlacement.distinct().filter { adUnitList ->
                adUnitList.contains(identifier, ignoreCase = true)
            }
            // Placement strings are joined with '#', so an ad type that two placements mention
            // gives "ID:str1#str2", and one that none mention gives "ID:".
            adUnitsForAllAdTypes.add(MediationUtil.getIdentifierForAdType(adType) + ":" + adUnitsForAdType.joinToString("#"))
        }
        return adUnitsForAllAdTypes
    }

    /**
     * Differs from placementTypeInfo only in columnC of the placement_type_info row. That column
     * comes from getEligibleAdUnitsForAllAdTypes, meaning per-placement eligibility, instead of
     * the per-ad-type unit lists.
     */
    fun multiMedPlacementTypeInfo(
        selectiveInitStatus: Boolean,
        customAdUnitInitStatus: Boolean,
        audioAdsStatus: Boolean
    ) {
        try {
            if (!isInitialized) {
                Logger.d("Tracking:", "notInitialized: placementTypeInfo:")
                return
            }
            Logger.d("Tracking:", "placementTypeInfo: sending..")
            // getAdTypeUnitsInfo fills this map for the ad_unit_initialize row below. Its returned
            // list is discarded.
            val mediationSourceArray = mutableMapOf<Int, MutableList<String>>()
            getAdTypeUnitsInfo(mediationSourceArray)
            // This list feeds only the first row. The second row still uses the map filled by
            // getAdTypeUnitsInfo above.
            val adTypeUnitInfoArray = getEligibleAdUnitsForAllAdTypes()
            val placementEnabledStatus = getPlacementEnabledStatus(audioAdsStatus)
            val applicationData = AdmonMediation.getInstance().applicationData
            val sessionNumOfTheDay = applicationData.sessionNumOfTheDay.toString()

            sendUnifiedTracking(
                "ad_tracking_admon", "", "placement_type_info",
                placementEnabledStatus.joinToString("@"),
                sessionNumOfTheDay,
                "${applicationData.currentPhase}@$selectiveInitStatus@$customAdUnitInitStatus",
                adTypeUnitInfoArray.joinToString("@")
            )

            sendUnifiedTracking(
                "ad_tracking_admon", "", "ad_unit_initialize",
                "", sessionNumOfTheDay, buildMediationSourceTrackingInfo(mediationSourceArray), ""
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Returns the first loaded "name:cpm" entry in the decision maker's sorted order together with
     * the number of loaded entries, or ("", 0) when nothing is loaded.
     */
    private fun getLoadedAdUnitsForPlacement(gamePlacement: Int): Pair<String, Int> {
        val loadedAdUnitNameCpmArray = getLoadedAdUnitNameCpmArray(decisionMaker.getSortedCpmArray(gamePlacement, true))
        return if (loadedAdUnitNameCpmArray.isNotEmpty()) {
            Pair(loadedAdUnitNameCpmArray[0], loadedAdUnitNameCpmArray.size)
        } else {
            Pair("", 0)
        }
    }

    private fun buildBannerRequestTrackingInfo(adUnit: AdUnit): Pair<String, String> {
        val (firstAdUnit, itemCount) = getLoadedAdUnitsForPlacement(2)
        val firstAdUnitName = if (itemCount <= 0) "" else firstAdUnit
        val adUnitInfo = adUnit.getAdUnitId() + "@" +
                firstAdUnitName + "@@@@@@" + adUnit.getUserAvgCpmAtRequest()
        // With three loaded entries the log info is "3@@@@@@". With none it is "0@@@@@@", because
        // the helper returns a count of 0.
        return Pair("$itemCount@@@@@@", adUnitInfo)
    }

    /**
     * Walks every placement in placementArray. For each one it records the loaded count in logInfo
     * and the top loaded "name:cpm" entry in adUnitInfo. Placement 2 always gets empty slots, so
     * both strings keep one '@' field per placement.
     */
    private fun buildFullScreenRequestTrackingInfo(adUnit: AdUnit): Pair<String, String> {
        val fsLoaded = mutableListOf<String>()
        val adUnitInfo = StringBuilder(adUnit.getAdUnitId()).append("@")

        MediationConstants.placementArray.forEach { placement ->
            if (placement == 2) {
                fsLoaded.add("")
                adUnitInfo.append("@")
            } else {
                val loadedAdUnitNameCpmArray = getLoadedAdUnitNameCpmArray(decisionMaker.getSortedCpmArray(placement, true))
                if (loadedAdUnitNameCpmArray.isNotEmpty()) {
                    adUnitInfo.append(loadedAdUnitNameCpmArray[0])
                    fsLoaded.add(loadedAdUnitNameCpmArray.size.toString())
                } else {
                    fsLoaded.add("")
                }
                adUnitInfo.append("@")
            }
        }

        // Stays empty for placements other than 1 and 3, so only those two get the PostBid suffix
        // on the log info.
        var postBidRewardInfo = ""

        // For placement 1 it ranks the interstitial post-bid unit name in placements 1 and 3. For
        // placement 3 it ranks the rewarded post-bid unit name in the same two placements.
        if (adUnit.getGamePlacement() == 1) {
            val interstitialRank = decisionMaker.getAdUnitRankForPlacement(
                1,
                PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME
            )
            val rewardedRank = decisionMaker.getAdUnitRankForPlacement(
                3,
                PostBidConstants.PB_INTERSTITIAL_AD_UNIT_NAME
            )
            // Joins the two ranks with '#', for example "@PostBid:2#5". sendUnifiedTracking later
            // sends this as "@PostBid~2#5".
            postBidRewardInfo = "@PostBid:$interstitialRank#$rewardedRank"
        } else if (adUnit.getGamePlacement() == 3) {
            val interstitialRank = decisionMaker.getAdUnitRankForPlacement(
                1,
                PostBidConstants.PB_REWARDED_AD_UNIT_NAME
            )
            val rewardedRank = decisionMaker.getAdUnitRankForPlacement(
                3,
                PostBidConstants.PB_REWARDED_AD_UNIT_NAME
            )
            postBidRewardInfo = "@PostBid:$interstitialRank#$rewardedRank"
        }

        adUnitInfo.append(adUnit.getUserAvgCpmAtRequest().toString())
        return Pair(fsLoaded.joinToString("@") + postBidRewardInfo, adUnitInfo.toString())
    }

    /**
     * Like the request variant, it reads placement 2's loaded list. It also reports this unit's
     * 1-based position in that list and the unit's network placement.
     */
    private fun buildBannerLoadTrackingInfo(adUnit: AdUnit): Pair<String, String> {
        val loadedAdUnitNameCpmArray = getLoadedAdUnitNameCpmArray(decisionMaker.getSortedCpmArray(2, true))
        // contains() is case-sensitive and matches anywhere in the "name:cpm" text, so the first
        // entry whose text includes the name wins.
        val index = loadedAdUnitNameCpmArray.indexOfFirst { adUnitName ->
            adUnitName.contains(adUnit.name, ignoreCase = false)
        }
        // Adding 1 makes the position 1-based. A unit that is not found gives -1 + 1 = 0, followed
        // by four empty '@' fields.
        val logInfo = "${index + 1}@@@@@"
        val adUnitInfo = adUnit.getAdUnitId() + "@" +
                adUnit.getNetworkPlacement() + "@" +
                (if (loadedAdUnitNameCpmArray.isNotEmpty()) loadedAdUnitNameCpmArray[0] else "") +
                "@@@@@@" + adUnit.getUserAvgCpmAtRequest().toString()
        return Pair(logInfo, adUnitInfo)
    }

    /**
     * For each placement except 2, it records the top loaded entry in adUnitInfo and this unit's
     * 1-based position in that placement's loaded list in the log info. The log info is left blank
     * where the list is empty or the unit is absent.
     */
    private fun buildFullScreenLoadTrackingInfo(adUnit: AdUnit): Pair<String, String> {
        val fsLoadedPosition = mutableListOf<String>()
        val adUnitInfo = StringBuilder()
        adUnitInfo.append(adUnit.getAdUnitId())
        adUnitInfo.append("@")
        adUnitInfo.append(adUnit.getNetworkPlacement())
        adUnitInfo.append("@")
        MediationConstants.placementArray.forEach { placement ->
            if (placement == 2) {
                fsLoadedPosition.add("")
                adUnitInfo.append("@")
            } else {
                val loadedAdUnitNameCpmArray = getLoadedAdUnitNameCpmArray(decisionMaker.getSortedCpmArray(placement, true))
                if (loadedAdUnitNameCpmArray.isNotEmpty()) {
                    adUnitInfo.append(loadedAdUnitNameCpmArray[0])
                    val index = loadedAdUnitNameCpmArray.indexOfFirst { adUnitName ->
                        adUnitName.contains(adUnit.name, ignoreCase = false)
                    }
                    // Unlike the banner load row, which reports 0 when the unit is not found, this
                    // row leaves the slot empty.
                    fsLoadedPosition.add(if (index != -1) "${index + 1}" else "")
                } else {
                    fsLoadedPosition.add("")
                }
                adUnitInfo.append("@")
            }
        }
        adUnitInfo.append(adUnit.getUserAvgCpmAtRequest().toString())
        return Pair(fsLoadedPosition.joinToString("@"), adUnitInfo.toString())
    }

    fun requestTracking(adUnit: AdUnit?, requestReason: String) {
        requestTracking(adUnit, requestReason, "", "")
    }

    /**
     * The overload above passes empty strings, so the request row then falls back to the unit's
     * own floor and leaves the post-bid network field empty.
     */
    fun requestTracking(adUnit: AdUnit?, requestReason :String, postBidNetworkName: String = "", postBidFloorCpm: String = "") {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: requestTracking:")
                return
            }
            Logger.d("Tracking:", "requestTracking: sending..")
            val (logInfo, adUnitInfo) = if (adUnit.getGamePlacement() == 2) {
                buildBannerRequestTrackingInfo(adUnit)
            } else {
                buildFullScreenRequestTrackingInfo(adUnit)
            }

            // A non-empty post-bid floor takes precedence. For example, "0.8" is reported as
            // given, while "" falls back to adUnit.getCpmFloor().
            val predictiveFloor = postBidFloorCpm.ifEmpty { adUnit.getCpmFloor() }

            val trackAdType = adUnit.getTrackAdType()
            val tags = adUnit.getAdUnitRequestId().toString() + "@" + adUnit.getAdTypeRequestId() +
                    "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                    "@" + adUnit.getRetryCountAtRequest()
            // columnB is nine '@' fields in fixed order: reason, multiplier type, floor type,
            // floor multiplier, effective floor, ceil type, ceil multiplier, ceil and post-bid
            // network. Adding a field anywhere other than the end shifts every later position.
            val requestSource = requestReason + "@" + adUnit.multiplierType + "@" + adUnit.floorType + "@" + adUnit.cpmFloorMultiplier + "@" + predictiveFloor +
                "@" + adUnit.ceilType + "@" +  adUnit.cpmCeilMultiplier + "@" +  adUnit.cpmCeil + "@" + postBidNetworkName
            // The category gets the lowercased source name as a suffix, so rows from different
            // mediation sources land in separate categories.
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", trackAdType, "request",
                logInfo, tags, requestSource, adUnitInfo
            )
            Logger.d("Tracking:", "requestTracking: sent success")
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Chooses the builder by placement 2 versus any other placement, then sends the timing,
     * request ids, session and retry count as tags, with the loaded network and the unit's cpm in
     * columnB.
     */
    fun loadTracking(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: loadTracking:")
                return
            }
            Logger.d("Tracking:", "loadTracking: sending..")
            val (logInfo, adUnitInfo) = if (adUnit.getGamePlacement() == 2) {
                buildBannerLoadTrackingInfo(adUnit)
            } else {
                buildFullScreenLoadTrackingInfo(adUnit)
            }
            val trackAdType = adUnit.getTrackAdType()
            // Seven '@' fields in order: time since request, time since retry, time since load,
            // unit request id, ad type request id, session number and retry count at request.
            val tags = adUnit.getAdTimeSinceRequest().toString() + "@" + adUnit.getAdTimeSinceRetry().toString() +
                    "@" + adUnit.getAdTimeSinceLoad().toString() + "@" + adUnit.getAdUnitRequestId().toString() + "@" + adUnit.getAdTypeRequestId() +
                    "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                    "@" + adUnit.getRetryCountAtRequest()
            // toNonScientificString keeps small or large cpm values out of exponent form in the
            // row.
            val requestSource = adUnit.getLoadedNetwork() + "@" + MediationUtil.toNonScientificString(adUnit.cpm)
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()

            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", trackAdType, "load",
                logInfo, tags, requestSource, adUnitInfo
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    fun loadFail(adUnit: AdUnit?, error: String) {
        loadFail(adUnit, error, "")
    }

    /**
     * Only the first 50 characters of the error are kept, so long network messages do not overflow
     * the column. The post-bid network name follows after '@', and is empty when called through
     * the two-argument overload.
     */
    fun loadFail(adUnit: AdUnit?, error: String, postBidNetworkName: String = "") {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: loadFail:")
                return
            }
            Logger.d("Tracking:", "loadFail: sending..")

            val tags = adUnit.getAdTimeSinceRequest().toString() + "@" + adUnit.getAdTimeSinceRetry().toString() +
                    "@" + adUnit.getAdTimeSinceLoad().toString() + "@" + adUnit.getAdUnitRequestId().toString() + "@" + adUnit.getAdTypeRequestId() +
                    "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                    "@" + adUnit.getRetryCountAtRequest()
            val trackAdType = adUnit.getTrackAdType()
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            // columnC here is "adUnitId.name" joined with '.', not the '@' layout used by the
            // request and load rows.
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", trackAdType, "load_fail",
                "", tags, error.take(50) + "@" + postBidNetworkName, adUnit.adUnitId + "." + adUnit.name
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Sends placement-independent state from the decision maker: time since the last banner view
     * request, last banner load time and the running hidden count, plus the current screen.
     */
    fun bannerHidden(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: bannerHidden:")
                return
            }
            Logger.d("Tracking:", "bannerHidden: sending..")

            // These values are read from the decision maker at send time, so they show its state
            // when the row is built.
            val bannerInfo = decisionMaker.timeFromLastBannerViewRequest.toString() + "@" + decisionMaker.lastBannerLoadTime +
                    "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay
            val screen = AdmonMediation.getInstance().applicationData.screen
            val trackAdType = adUnit.getTrackAdType()
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", trackAdType, "hidden",
                screen, bannerInfo, decisionMaker.bannerHiddenCount.toString(), adUnit.adUnitId + "." + adUnit.name
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Sends a game_show row with the time since the last banner hide and the session number as
     * tags. columnB stays empty.
     */
    fun bannerShow(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: bannerShow:")
                return
            }
            Logger.d("Tracking:", "bannerShow: sending..")

            val bannerInfo = decisionMaker.timeFromLastBannerHide.toString() + "@" +
                    AdmonMediation.getInstance().applicationData.sessionNumOfTheDay
            val screen = AdmonMediation.getInstance().applicationData.screen
            val trackAdType = adUnit.getTrackAdType()
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", trackAdType, "game_show",
                screen, bannerInfo, "", adUnit.adUnitId + "." + adUnit.name
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Does not need an ad unit. It reports how many units are loaded for the placement and lists
     * them, using the historical game request count for that placement in the tags.
     */
    fun gameViewRequest(gamePlacement: Int) {
        try {
            if (!isInitialized) {
                Logger.d("Tracking:", "notInitialized: gameViewRequest:")
                return
            }
            Logger.d("Tracking:", "gameViewRequest: sending..")
            val placementName = MediationUtil.getNameForGamePlacement(gamePlacement)
            val screen = AdmonMediation.getInstance().applicationData.screen
            val tags = AdmonMediation.getInstance().applicationData.sessionNumOfTheDay.toString() + "@" +
                    historicalClient.getGameRequestCountForPlacement(gamePlacement).toString()
            val loadedAdUnitNameCpmArray = getLoadedAdUnitNameCpmArray(decisionMaker.getSortedCpmArray(gamePlacement, true))
            // With no loaded units this gives "0@", and columnC is empty. With two units it gives
            // "2@a:1#b:2", sent as "2@a~1#b~2".
            val logInfo = loadedAdUnitNameCpmArray.size.toString() + "@" + loadedAdUnitNameCpmArray.joinToString("#")
            sendUnifiedTracking(
                "ad_tracking_admon", placementName, "game_view_request",
                screen, tags, logInfo, if (loadedAdUnitNameCpmArray.isNotEmpty()) loadedAdUnitNameCpmArray[0] else ""
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Returns (tags, logData, adUnitData) for the view_request row. The tags end with the
     * historical game request count for the unit's placement.
     */
    private fun buildViewRequestTrackingInfo(adUnit: AdUnit, loadedArray: List<String>): Triple<String, String, String> {
        val tags = adUnit.getAdTimeSinceLoad().toString() + "@" + adUnit.getAdTimeSinceView().toString() +
                "@" + adUnit.getAdUnitRequestId().toString() + "@" + adUnit.getAdTypeRequestId() +
                "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                "@" + adUnit.getRetryCountAtRequest() +
                "@" + historicalClient.getGameRequestCountForPlacement(adUnit.getGamePlacement())
        // An empty list gives "@", whereas gameViewRequest gives "0@" for the same case, so the
        // two rows differ on an empty list.
        val logData = if (loadedArray.isNotEmpty()) {
            loadedArray.size.toString() + "@" + loadedArray.joinToString("#")
        } else {
            "@"
        }
        val adUnitData = adUnit.adUnitId + "@" + if (loadedArray.isNotEmpty()) loadedArray[0] else ""
        return Triple(tags, logData, adUnitData)
    }

    /**
     * Builds the view_caching_cpm row. Each loaded entry is resolved back to its ad unit, and its
     * name is paired with that unit's current cpm rather than the cpm text stored in the sorted
     * entry.
     */
    private fun buildViewCachingCpmTrackingInfo(adUnit: AdUnit, loadedArray: List<String>): Triple<String, String, String> {
        val tags = adUnit.getAdUnitRequestId().toString() + "@" + adUnit.getAdTypeRequestId() +
                "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                "@" + adUnit.getRetryCountAtRequest() +
                "@" + historicalClient.getGameRequestCountForPlacement(adUnit.getGamePlacement())
        // Entries that do not split into exactly two parts, or whose name no longer resolves, are
        // dropped, so this list can be shorter than loadedArray.
        val adUnitNames = loadedArray.mapNotNull {
            val adUnitNameCpmArray = it.split(":")
            if (adUnitNameCpmArray.size == 2) {
                val cachedAdUnit = decisionMaker.getAdUnitForAdUnitName(adUnitNameCpmArray[0])
                if (cachedAdUnit != null) {
                    cachedAdUnit.name + ":" + MediationUtil.toNonScientificString(cachedAdUnit.cpm)
                } else null
            }else {
                null
            }
        }
        val logData = adUnitNames.joinToString("#")
        // Five '@' fields: unit id, network placement, top loaded entry (empty if none), this
        // unit's name and its cpm in non-scientific form.
        val adUnitData = adUnit.adUnitId + "@" + adUnit.getNetworkPlacement() + "@" + (if (loadedArray.isNotEmpty()) loadedArray[0] else "") + "@" + adUnit.name + "@" + MediationUtil.toNonScientificString(adUnit.cpm)
        return Triple(tags, logData, adUnitData)
    }

    /**
     * Sends view_request and view_caching_cpm back to back. Both use the same loadedArray
     * snapshot, so they describe one list.
     */
    fun viewRequest(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: viewRequest:")
                return
            }
            Logger.d("Tracking:", "viewRequest: sending..")
            val placementName = MediationUtil.getNameForGamePlacement(adUnit.getGamePlacement())
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            val screen = AdmonMediation.getInstance().applicationData.screen
            val loadedArray = getLoadedAdUnitNameCpmArray(decisionMaker.getSortedCpmArray(adUnit.getGamePlacement(), true))
            // The sorted list is read once and passed to both builders, so a unit loading or
            // unloading between the two sends does not make the rows disagree.
            val (tags, logData, adUnitData) = buildViewRequestTrackingInfo(adUnit, loadedArray)
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", placementName, "view_request",
                screen, tags, logData, adUnitData
            )

            // Uses the same placement name and screen as the first row. Only the payload differs.
            val (tagsCaching, logDataCaching, adUnitDataCaching) = buildViewCachingCpmTrackingInfo(adUnit, loadedArray)
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", placementName, "view_caching_cpm",
                screen, tagsCaching, logDataCaching, adUnitDataCaching
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Returns "network@cpm@name:delta@topName:topCpm@topEntry". delta is the decision maker's
     * comparison multiplier for this unit times the cpm shown.
     */
    private fun buildViewTrackingG(adUnit: AdUnit, loadedArray: List<String>, cpm: Double) : String {
        var topNameCpm = ""
        var topEntry = ""
        if (loadedArray.isNotEmpty()) {
            topEntry = loadedArray[0]
            val topNameCpmArray = topEntry.split(":")
            val topAdUnit = decisionMaker.getAdUnitForAdUnitName(topNameCpmArray[0])
            if (topAdUnit != null) {
                // Uses Double's default string form for the top unit's cpm, unlike the other cpm
                // fields, which go through toNonScientificString.
                topNameCpm = "${topNameCpmArray[0]}:${topAdUnit.cpm}"
            }
        }
        // For example, a multiplier of 1.2 and a cpm of 2.0 give a delta of "2.4".
        val cpmComparisonDelta = MediationUtil.toNonScientificString((decisionMaker.getCpmComparisonMultiplier(adUnit) * cpm))
        return adUnit.getLoadedNetwork() + "@" +
                MediationUtil.toNonScientificString(cpm) + "@" +
                "${adUnit.name}:$cpmComparisonDelta@" +
                "$topNameCpm@$topEntry"
    }

    /**
     * Reports a shown ad. The cpm argument, not adUnit.cpm, is used for the cpm and delta fields,
     * and forceCloseTime may be appended to columnC.
     */
    fun viewTracking(adUnit: AdUnit?, cpm: Double, forceCloseTime: Long) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: viewTracking:")
                return
            }
            Logger.d("Tracking:", "viewTracking: sending..")
            val placementName = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            val screen = AdmonMediation.getInstance().applicationData.screen
            val loadedArray = getLoadedAdUnitNameCpmArray(decisionMaker.getSortedCpmArray(adUnit.gamePlacement, true))

            // Unlike the load rows, these tags start with time since load and time since view, and
            // they end with the historical game request count for the placement.
            val tags = adUnit.getAdTimeSinceLoad().toString() + "@" + adUnit.getAdTimeSinceView().toString() + "@" +
                    adUnit.adUnitRequestId + "@" + adUnit.adTypeRequestId +
                    "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                    "@" + adUnit.getRetryCountAtRequest() +
                    "@" + historicalClient.getGameRequestCountForPlacement(adUnit.getGamePlacement())

            val logInfo = buildViewTrackingG(adUnit, loadedArray, cpm)

            val adUnitInfo = StringBuilder()
            adUnitInfo.append(adUnit.getAdUnitId() + "@")
            adUnitInfo.append(adUnit.getNetworkPlacement() + "@")

            // force close time is not reported for banner ads (mediation ad type 2)
            if (!(adUnit.getMediationAdType() == 2 || forceCloseTime == -1L)) {
                // A forceCloseTime of -1 is also skipped. In both skipped cases columnC ends with
                // an empty field after the network placement.
                adUnitInfo.append(forceCloseTime)
            }

            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", placementName, "view",
                screen, tags, logInfo, adUnitInfo.toString()
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Reports a failed show, with the loaded network and the first 50 characters of the error in
     * columnB and only the unit id in columnC.
     */
    fun viewFailTracking(adUnit: AdUnit?, errorMessage: String) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: viewFailTracking:")
                return
            }
            Logger.d("Tracking:", "viewFailTracking: sending..")
            val placementName = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            val screen = AdmonMediation.getInstance().applicationData.screen
            val tags = adUnit.getAdTimeSinceLoad().toString() + "@" + adUnit.getAdTimeSinceView().toString() +
                    "@" + adUnit.adUnitRequestId + "@" + adUnit.adTypeRequestId +
                    "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                    "@" + adUnit.getRetryCountAtRequest() +
                    "@" + historicalClient.getGameRequestCountForPlacement(adUnit.getGamePlacement())
            val logInfo = adUnit.getLoadedNetwork() + "@" + errorMessage.take(50)
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", placementName, "view_fail",
                screen, tags, logInfo, adUnit.adUnitId
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Sends a grant row. The loaded network goes in columnB and "id@networkPlacement" in columnC.
     * The tags end with adTimeSinceView.
     */
    fun grantTracking(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: grantTracking:")
                return
            }
            Logger.d("Tracking:", "grantTracking: sending..")
            val placementName = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            val screen = AdmonMediation.getInstance().applicationData.screen
            val tags = adUnit.getAdUnitRequestId().toString() + "@" + adUnit.getAdTypeRequestId() +
                    "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                    "@" + adUnit.getRetryCountAtRequest() +
                    "@" + historicalClient.getGameRequestCountForPlacement(adUnit.getGamePlacement()) +
                    "@" + adUnit.adTimeSinceView
            val logInfo = adUnit.getAdUnitId() + "@" + adUnit.getNetworkPlacement()
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", placementName, "grant",
                screen, tags, adUnit.getLoadedNetwork(), logInfo
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Same fields and layout as grantTracking. Only the event name, grant_approved, differs, so
     * the two rows can be compared field by field.
     */
    fun grantApprovedTracking(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: grantApprovedTracking:")
                return
            }
            Logger.d("Tracking:", "grantApprovedTracking: sending..")
            val placementName = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            val screen = AdmonMediation.getInstance().applicationData.screen
            val tags = adUnit.getAdUnitRequestId().toString() + "@" + adUnit.getAdTypeRequestId() +
                    "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                    "@" + adUnit.getRetryCountAtRequest() +
                    "@" + historicalClient.getGameRequestCountForPlacement(adUnit.getGamePlacement()) +
                    "@" + adUnit.adTimeSinceView
            val logInfo = adUnit.getAdUnitId() + "@" + adUnit.getNetworkPlacement()
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", placementName, "grant_approved",
                screen, tags, adUnit.getLoadedNetwork(), logInfo
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Same layout as grantTracking, except the tags end at the game request count, without the
     * time since view.
     */
    fun clickTracking(adUnit: AdUnit?) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: clickTracking:")
                return
            }
            Logger.d("Tracking:", "clickTracking: sending..")
            val placementName = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            val screen = AdmonMediation.getInstance().applicationData.screen
            val tags = adUnit.getAdUnitRequestId().toString() + "@" + adUnit.getAdTypeRequestId() +
                    "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                    "@" + adUnit.getRetryCountAtRequest() +
                    "@" + historicalClient.getGameRequestCountForPlacement(adUnit.getGamePlacement())
            val logInfo = adUnit.getAdUnitId() + "@" + adUnit.getNetworkPlacement()
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", placementName, "click",
                screen, tags, adUnit.getLoadedNetwork(), logInfo
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Same layout as grantTracking, with forceCloseStatus added to the tags.
     */
    fun closeTracking(adUnit: AdUnit?, forceCloseStatus: Boolean) {
        try {
            if (!isInitialized || adUnit == null) {
                Logger.d("Tracking:", "notInitialized/null: closeTracking:")
                return
            }
            Logger.d("Tracking:", "closeTracking: sending..")
            val placementName = MediationUtil.getNameForGamePlacement(adUnit.gamePlacement)
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            val screen = AdmonMediation.getInstance().applicationData.screen
            // forceCloseStatus is joined with '#', not '@', so it stays inside the game request
            // count field. For example, "…@4#true@120".
            val tags = adUnit.getAdUnitRequestId().toString() + "@" + adUnit.getAdTypeRequestId() +
                    "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                    "@" + adUnit.getRetryCountAtRequest() +
                    "@" + historicalClient.getGameRequestCountForPlacement(adUnit.getGamePlacement()) +
                    "#" + forceCloseStatus +
                    "@" + adUnit.adTimeSinceView
            val logInfo = adUnit.getAdUnitId() + "@" + adUnit.getNetworkPlacement()
            sendUnifiedTracking(
                "ad_tracking_admon_$mediationName", placementName, "close",
                screen, tags, adUnit.getLoadedNetwork(), logInfo
            )
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * For placement 2 it writes the top loaded entry followed by six empty fields. For other
     * placements it writes, for each placement except 2, the top loaded entry only where this unit
     * appears in that placement's loaded list.
     */
    private fun buildDestroyTrackingS(adUnit: AdUnit) : String {
        val adUnitInfo = StringBuilder()
        adUnitInfo.append(adUnit.getAdUnitId() + "@")
        if (adUnit.getGamePlacement() == 2) {
            val loadedAdUnitNameCpmArray = getLoadedAdUnitNameCpmArray(decisionMaker.getSortedCpmArray(2, true))
            // The ad unit's own loaded state does not matter here. The first loaded entry of
            // placement 2 is reported whenever one exists.
            adUnitInfo.append(if (loadedAdUnitNameCpmArray.isNotEmpty()) "${loadedAdUnitNameCpmArray[0]}@@@@@@" else "@@@@@@")
        } else {
            MediationConstants.placementArray.forEach { placement ->
                if (placement == 2) {
                    adUnitInfo.append("@")
                } else {
                    val loadedAdUnitNameCpmArray = getLoadedAdUnitNameCpmArray(decisionMaker.getSortedCpmArray(placement, true))
                    if (loadedAdUnitNameCpmArray.isNotEmpty()) {
                        val index = loadedAdUnitNameCpmArray.indexOfFirst { adUnitName ->
                            adUnitName.contains(adUnit.name, ignoreCase = false)
                        }
                        // Reports the top entry, not this unit's own entry, and only when this
                        // unit is somewhere in the list. Otherwise the slot stays empty.
                        adUnitInfo.append(if (index != -1) "${loadedAdUnitNameCpmArray[0]}@" else "@")
                    } else {
                        adUnitInfo.append("@")
                    }
                }
            }
        }
        return adUnitInfo.toString()
    }

    /**
     * destroyGamePlacement chooses where the unit's rank is looked up, and it can differ from the
     * unit's own placement.
     */
    fun destroyTracking(adUnit: AdUnit?, featureName: String, destroyReason: String, destroyGamePlacement: Int) {
        // The whole body, including the isInitialized and null checks, runs inside the block
        // passed to launchDefault. return@launchDefault leaves that block, not the method.
        ExecutorUtil.launchDefault {
            try {
                if (!isInitialized || adUnit == null) {
                    Logger.d("Tracking:", "notInitialized/null: destroyTracking")
                    return@launchDefault
                }
                Logger.d("Tracking:", "destroyTracking: sending..")
                val trackAdType = adUnit.getTrackAdType()
                val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
                // Counts impressions for the unit's placement since its loadTimeStamp, as kept by
                // the historical client.
                val impsSinceLoad = historicalClient.getImpsSinceTimeStampForAdType(adUnit.getGamePlacement(), adUnit.loadTimeStamp)
                val logInfo = featureName + "@" + destroyReason +
                        "@" + impsSinceLoad +
                        "@" + decisionMaker.getAdUnitRankForPlacement(destroyGamePlacement,adUnit.name)
                val tags = adUnit.getAdTimeSinceRequest().toString() + "@" + adUnit.getAdTimeSinceRetry().toString() + "@" + adUnit.getAdTimeSinceLoad().toString() +
                        "@" + adUnit.getAdUnitRequestId() + "@" + adUnit.getAdTypeRequestId() +
                        "@" + AdmonMediation.getInstance().applicationData.sessionNumOfTheDay +
                        "@" + adUnit.getRetryCountAtRequest()
                val logData = adUnit.getLoadedNetwork() + "@" + MediationUtil.toNonScientificString(adUnit.cpm)
                val adUnitInfo = buildDestroyTrackingS(adUnit)
                sendUnifiedTracking(
                    "ad_tracking_admon_$mediationName", trackAdType, "destroy",
                    logInfo, tags, logData, adUnitInfo
                )
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }
    }

    /**
     * The event name is the creative id. Revenue goes to columnC in non-scientific form. This
     * method has no try/catch, so exceptions reach the caller.
     */
    fun creativeTracking(adUnit: AdUnit?, revenue: Double) {
        if (isInitialized && adUnit != null) {
            val mediationName = MediationUtil.getMediationSourceName(adUnit.getMediationSource()).lowercase()
            val trackAdType = adUnit.getTrackAdType()
            sendUnifiedTracking(
                "ad_tracking_creative_$mediationName", trackAdType, adUnit.getCreativeId(),
                adUnit.getLoadedNetwork(), adUnit.getNetworkPlacement(), "", MediationUtil.toNonScientificString(revenue)
            )
        } else {
            Logger.d("Tracking:", "notInitialized/null: creativeTracking")
        }
    }

    /**
     * The caller's ad unit name becomes the event type and adLifeStatus becomes the event name.
     * Only the volume percentage is filled in as a value.
     */
    fun trackDeviceVolumePercentage(adUnitName: String, adLifeStatus: String) {
        if (isInitialized) {
            sendUnifiedTracking("ad_tracking_admon", adUnitName, adLifeStatus, DeviceUtil.getDeviceVolumePercentage().toString(), "", "", "")
        } else {
            Logger.d("Tracking:", "notInitialized/null: deviceVolume")
        }
    }

    /**
     * Keeps the sorted entries whose name resolves to a loaded ad unit, in the original order, so
     * index 0 is the first loaded unit in the decision maker's order. For example,
     * ["a:1","b:2","c"] with a not loaded gives ["b:2"].
     */
    private fun getLoadedAdUnitNameCpmArray(sortedAdUnitArray: Array<String>?) : List<String>{
        if (sortedAdUnitArray.isNullOrEmpty()) {
            return emptyList()
        }
        val loadedAdUnitNameCpmArray = mutableListOf<String>()
        sortedAdUnitArray.forEach { sortedAdUnitNameCpm ->
            val adUnitNameCpmArray = sortedAdUnitNameCpm.split(":")
            // Entries without exactly one ':' are skipped. This is why callers can split on ':'
            // and read index 0 safely.
            if (adUnitNameCpmArray.size != 2) {
                return@forEach
            }
            val adUnit = decisionMaker.getAdUnitForAdUnitName(adUnitNameCpmArray[0])
            // An unknown name and a known but unloaded unit are both dropped.
            if (adUnit != null && adUnit.loaded) {
                loadedAdUnitNameCpmArray.add(sortedAdUnitNameCpm)
            }
        }
        return loadedAdUnitNameCpmArray
    }

    private fun filterInvalidCharacters(columnValue: String): String {
        // Replace colons with tildes
        return columnValue.replace(":","~")
    }

    /**
     * All seven values go through the same filter and keep their positions in the call to
     * TrackingManager. ':' therefore never reaches the tracker, while '@' and '#' pass through as
     * sub-field and list separators.
     */
    private fun sendUnifiedTracking(
        eventCategory: String,
        eventType: String,
        eventName: String,
        eventValue: String,
        columnA: String,
        columnB: String,
        columnC: String
    ) {
        // Filter each parameter
        val filteredEventCategory = filterInvalidCharacters(eventCategory)
        val filteredEventType = filterInvalidCharacters(eventType)
        val filteredEventName = filterInvalidCharacters(eventName)
        val filteredEventValue = filterInvalidCharacters(eventValue)
        val filteredColumnA = filterInvalidCharacters(columnA)
        val filteredColumnB = filterInvalidCharacters(columnB)
        val filteredColumnC = filterInvalidCharacters(columnC)

        // Call to TrackingManager singleton instance with filtered data
        TrackingManager.getInstance().track(
            filteredEventCategory,
            filteredEventType,
            filteredEventName,
            filteredEventValue,
            filteredColumnA,
            filteredColumnB,
            filteredColumnC
        )
    }

}

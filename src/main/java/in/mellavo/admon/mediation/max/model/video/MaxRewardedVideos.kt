/*
 * Runs rewarded video ads for two fixed placements, VIDEO_1 and VIDEO_2, using ad units stored in
 * the controller's maxPlatform. updateAdUnit registers an ad unit for a placement. initialize then
 * creates each placement's ad object and starts its first load, and load, isAvailable and show
 * answer the mediation layer. Platform callbacks come back as paired Logic and Properties methods:
 * the Logic half reports to tracking and the single mediation decision maker, and the Properties
 * half resets ad unit state and starts the next load. Failed loads are retried after a capped
 * exponential delay, and the reward flag set by onUserRewardedLogic is read and cleared in
 * onAdHiddenLogic.
 */
package `in`.mellavo.admon.mediation.max.model.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.MediationHealth
import `in`.mellavo.admon.mediation.max.MaxAdInfo
import `in`.mellavo.admon.mediation.max.MaxController
import `in`.mellavo.admon.model.AdModelInterface
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlin.math.min
import kotlin.math.pow

/**
 * Keeps only three flags of its own. All per-placement state lives in ad units held by
 * maxPlatform, looked up by placement name or ad unit id on each call and written back through
 * updateNameToAdUnitMap after every change.
 */
class MaxRewardedVideos(maxController: MaxController) : AdModelInterface {
    private var isInitialized = false
    /**
     * Set true in show() just before videoShow, and cleared when videoShow refuses and by the
     * display-failed and hidden callbacks.
     */
    private var isPlacementPlaying = false
    fun isPlacementPlaying() = isPlacementPlaying
    /**
     * Set by onUserRewardedLogic, then read and cleared by onAdHiddenLogic. One flag serves both
     * placements.
     */
    private var videoSeenCompletely = false
    private var _maxController: MaxController
    /**
     * The only names createRewardedVideoAdUnit accepts. VIDEO_2 is dropped by initialize,
     * isAvailable and show whenever the reducedRewardedVideo feature is on.
     */
    private var placementNames: List<String> = listOf("VIDEO_1", "VIDEO_2")

    init {
        _maxController = maxController
    }

    override fun initialize() {
        // The integration check gets the enabled flag before the early return, so it runs even
        // when rewarded video is turned off.
        MediationHealth.checkIntegration("REWARDED", AdmonMediation.getInstance().admonConfig.mediationRewardedVideoEnabled()
        )
        if (!AdmonMediation.getInstance().admonConfig.mediationRewardedVideoEnabled()
        ) {
            return
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: initialize")
        for (placementName in placementNames) {
            val isReduceRvResult: Boolean = AdmonMediation.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled
            // With reducedRewardedVideo on, VIDEO_2 gets no ad object and no load.
            if (isReduceRvResult && placementName == "VIDEO_2") continue
            var rewardedVideoAdUnit = getAdUnitForName(placementName)
            if (rewardedVideoAdUnit == null) {
                Logger.w("Mediation: Max:", "MaxRewardedVideos: adUnit not created till initialize")
                // adUnitId is null here, so whether a unit comes back depends on how
                // MediationUtil.isValidString treats null. The log above shows the unit is
                // expected from an earlier updateAdUnit.
                rewardedVideoAdUnit = createRewardedVideoAdUnit(placementName, null)
                if (rewardedVideoAdUnit == null) {
                    Logger.w("Mediation: Max:", "MaxRewardedVideos: Rewarded video initialization skipped $placementName")
                    // A placement that cannot get a unit is tracked as a w2e_init fail, but the
                    // loop goes on to the other placement.
                    AdmonMediation.getInstance().mediation.trackAd("w2e", "w2e_init", "", "fail", "", "")
                    continue
                }
                updateNameToAdUnitMap(rewardedVideoAdUnit.name, rewardedVideoAdUnit)
                updateAdUnitIdToNameMap(rewardedVideoAdUnit.adUnitId, rewardedVideoAdUnit.name)
            }
            createRewardedVideoAdObj(rewardedVideoAdUnit)
            //try loading in the first place
            load(rewardedVideoAdUnit.name)
        }
        // Success is tracked and isInitialized is set after the loop even if a placement was
        // skipped. Until then isAvailable and show return false.
        AdmonMediation.getInstance().mediation.trackAd("w2e", "w2e_init", "", "success", "", "")
        MediationHealth.checkInitialization("REWARDED")
        isInitialized = true
    }

    /**
     * Picks a placement's id from adUnitIds by position: VIDEO_1 takes index 0 and VIDEO_2 takes
     * index 1. For example, a list holding one id leaves VIDEO_2 without one. It only registers
     * the unit in both maps; the ad object and the load come from initialize or reload.
     */
    override fun updateAdUnit(
        placementName: String,
        adUnitIds: List<String>
    ) {
        if (!AdmonMediation.getInstance().admonConfig.mediationRewardedVideoEnabled()
        ) {
            return
        }
        // Stays empty for an unknown placement or a list that is too short, and is passed on as it
        // is to the health check and to creation.
        var adUnitId = ""

        if (placementName == "VIDEO_1" && adUnitIds.isNotEmpty()) {
            adUnitId = adUnitIds[0]
        } else if (placementName == "VIDEO_2" && adUnitIds.size >= 2) {
            adUnitId = adUnitIds[1]
        }

        MediationHealth.checkAdUnitsComputed(placementName, adUnitId)
        Logger.d("Mediation: Max:", "MaxRewardedVideos: updateAdUnit $adUnitId")
        val rewardedVideoAdUnit = createRewardedVideoAdUnit(placementName, adUnitId)
        if (rewardedVideoAdUnit == null) {
            Logger.w("Mediation: Max:", "MaxRewardedVideos: Rewarded video could not assign ad unit Id")
            return
        }
        updateNameToAdUnitMap(rewardedVideoAdUnit.name, rewardedVideoAdUnit)
        updateAdUnitIdToNameMap(rewardedVideoAdUnit.adUnitId, rewardedVideoAdUnit.name)
    }

    /**
     * Returns null for any name other than VIDEO_1 or VIDEO_2, or for an adUnitId that
     * MediationUtil.isValidString rejects. The !! below relies on that check having rejected null.
     */
    private fun createRewardedVideoAdUnit(placementName: String, adUnitId: String?): AdUnitRv? {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: createRewardedVideoAdUnit: name - $placementName adUnitId - $adUnitId")
        if (!MediationUtil.isValidString(placementName) ||
            (placementName != "VIDEO_1" && placementName != "VIDEO_2")
        ) {
            return null
        }
        if (!MediationUtil.isValidString(adUnitId)) return null
        return AdUnitRv.getNewInstance(placementName, 3, 3, adUnitId!!, "w2e", 1
        )
    }

    /**
     * Takes a nullable unit and does nothing for null, so callers need not check first.
     */
    private fun createRewardedVideoAdObj(adUnit: AdUnitRv?) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: createRewardedVideoAdObj: adUnit - $adUnit")
        if (adUnit == null) return

        _maxController.maxPlatform.videoCreateAdObj(adUnit)
    }

    /**
     * Returns true when a request was sent, when one is already running, or when the ad is already
     * loaded. Returns false when the unit is missing or the platform refuses the request.
     */
    override fun load(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: load: placement - $placementName")
        val rewardedVideoAdUnit = getAdUnitForName(placementName)
        if (rewardedVideoAdUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in load $placementName")
            return false
        }
        if (rewardedVideoAdUnit.loadInProgress) {
            Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video load already in progress")
            //True because this ad unit may be in retry state
            return true
        }
        if (rewardedVideoAdUnit.loaded) {
            Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video loaded already")
            //true because this ad unit is ready to play
            return true
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Calling to load rewarded video")
        // State is marked before calling the platform, so repeated load() calls return early until
        // a load callback, or a refused platform call, clears loadInProgress.
        rewardedVideoAdUnit.incRequestCount()
        rewardedVideoAdUnit.loadInProgress = true
        rewardedVideoAdUnit.setRequestTimeStamp()

        updateNameToAdUnitMap(rewardedVideoAdUnit.name, rewardedVideoAdUnit)
        // UID tokens are pushed to the networks before every request, and the Amazon
        // rewarded-video eligibility flag goes along with the request.
        AdmonMediation.getInstance().featureController.uidIntegration.setUidTokenToNetworks()
        val isVideoLoadSuccess = _maxController.maxPlatform.videoLoad(rewardedVideoAdUnit, _maxController.maxAmazon
                .isRewardedVideoEligible, )
        // A refused request clears loadInProgress again so a later call can retry, and no request
        // event is tracked.
        if (!isVideoLoadSuccess) {
            rewardedVideoAdUnit.loadInProgress = false
            updateNameToAdUnitMap(rewardedVideoAdUnit.name, rewardedVideoAdUnit)
            return false
        }
        // For example, a retryCount of 2 gives an aux text of "retry@" followed by
        // cpmCeil@cpmFloor, while 0 or 1 gives "fresh@...".
        val auxText: String = if (rewardedVideoAdUnit.retryCount > 1) "retry" else "fresh"
        val optionalText: String =
            rewardedVideoAdUnit.cpmCeil + "@" + rewardedVideoAdUnit.cpmFloor
        val optionalText1: String =
            rewardedVideoAdUnit.adUnitId + "@@@" + rewardedVideoAdUnit.requestCount
        // The request event carries the time since the last view and the text
        // adUnitId@@@requestCount.
        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
            rewardedVideoAdUnit,
            "request",
            rewardedVideoAdUnit.getAdTimeSinceView().toString(),
            auxText + "@" + optionalText,
            optionalText1
        )
        return true
    }

    /**
     * True only after initialize, for a placement not cut by reducedRewardedVideo, when the unit
     * is marked loaded and the platform also reports it ready. Both conditions must hold.
     */
    override fun isAvailable(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: isAvailable: placement - $placementName")
        if (!isInitialized) return false

        if (AdmonMediation.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled && placementName == "VIDEO_2") {
            return false
        }

        val rewardedVideoAdUnit = getAdUnitForName(placementName)
        if (rewardedVideoAdUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in isAvailable")
            return false
        }
        return rewardedVideoAdUnit.loaded && _maxController.maxPlatform.videoIsReady(rewardedVideoAdUnit)
    }

    /**
     * Repeats the initialize and reduced-feature checks, then asks the platform to show. True
     * means only that the platform accepted the call; the result arrives later through the
     * displayed, display-failed and hidden callbacks.
     */
    override fun show(placementName: String): Boolean {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: show: placement - $placementName")
        if (!isInitialized) return false

        if (AdmonMediation.getInstance().featureController.reducedRewardedVideo.isFeatureEnabled && placementName == "VIDEO_2") {
            return false
        }

        val rewardedVideoAdUnit = getAdUnitForName(placementName)
        if (rewardedVideoAdUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in load $placementName")
            return false
        }
        if (isAvailable(placementName)) {
            isPlacementPlaying = true
            val showResult = _maxController.maxPlatform.videoShow(rewardedVideoAdUnit)
            if (showResult) {
                // view_request is tracked only after the platform accepts the show. Its text adds
                // gameViewRequestCount to adUnitId@@@requestCount.
                val optionalText: String = (rewardedVideoAdUnit.adUnitId + "@@@" + rewardedVideoAdUnit.requestCount + "@"
                        + rewardedVideoAdUnit.gameViewRequestCount)
                AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                    rewardedVideoAdUnit,
                    "view_request",
                    "",
                    "",
                    optionalText
                )
                return true
            }
            // The playing flag is dropped at once because the platform refused the show, and
            // request_fail is tracked.
            isPlacementPlaying = false
            AdmonMediation.getInstance().mediation.trackAdWithAdUnit(rewardedVideoAdUnit, "request_fail", "", "", "")
            return false
        }
        Logger.e("Mediation: Max:", "MaxRewardedVideos: ad is not ready to show $placementName")
        return false
    }

    /**
     * Always returns false and changes no state.
     */
    override fun hide(): Boolean {
        //do nothing
        return false
    }

    /**
     * Discards the current ad object and starts over: destroy it, clear revenue and loaded, create
     * a new object, then load. A load already in progress is left alone and is not destroyed
     * mid-request.
     */
    override fun reload(placementName: String) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: reload - $placementName")
        val rewardedVideoAdUnit = getAdUnitForName(placementName)
        if (rewardedVideoAdUnit == null) {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in reload")
            return
        }

        if (rewardedVideoAdUnit.loadInProgress) {
            return
        }

        _maxController.maxPlatform.videoDestroy(rewardedVideoAdUnit)
        rewardedVideoAdUnit.revenue = 0.0
        rewardedVideoAdUnit.setLoaded(false)
        updateNameToAdUnitMap(rewardedVideoAdUnit.name, rewardedVideoAdUnit)

        createRewardedVideoAdObj(rewardedVideoAdUnit)
        load(placementName)
    }

    /**
     * Stores the type in gamePlacement for one placement until resetInterpretedAdType sets every
     * unit back to 3 on a display failure or a close.
     */
    fun setInterpretedAdType(placementName: String, interpretedAdType: Int) {
        val rewardedVideoAdUnit = getAdUnitForName(placementName)
        if (rewardedVideoAdUnit == null) return

        rewardedVideoAdUnit.gamePlacement = interpretedAdType
        updateNameToAdUnitMap(rewardedVideoAdUnit.name, rewardedVideoAdUnit)
    }

    fun resetInterpretedAdType() {
        // Walks every entry of the platform map and skips entries whose unit is null.
        for ((_, rewardVideoAdUnit) in getNameToAdUnitMap().entries) {
            if (rewardVideoAdUnit == null) continue
            rewardVideoAdUnit.gamePlacement = 3
            updateNameToAdUnitMap(rewardVideoAdUnit.name, rewardVideoAdUnit)
        }
    }

    /**
     * Returns the platform's own map, not a separate one.
     */
    fun getNameToAdUnitMap() = _maxController.maxPlatform.videoNameToAdUnitMap

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return _maxController.maxPlatform.getVideoAdUnitForAdUnitId(adUnitId)
    }

    private fun getAdUnitForName(placementName: String): AdUnitRv? {
        return _maxController.maxPlatform.getVideoAdUnitForName(placementName)
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        return _maxController.maxPlatform.getVideoNameForAdUnitId(adUnitId)
    }

    private fun updateAdUnitIdToNameMap(adUnitId: String, placementName: String) {
        return _maxController.maxPlatform.updateVideoAdUnitIdToNameMap(adUnitId, placementName)
    }

    /**
     * Every state change in this class ends with this call, so the platform entry for the name
     * holds the current unit.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitRv?) {
        return _maxController.maxPlatform.updateVideoNameToAdUnitMap(name, adUnit)
    }

    //Ad Listener implementation
    fun onAdLoaded(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video loaded " + ad.adUnitId)
        // The callback carries only the ad unit id, so the unit is found by id, not by placement
        // name.
        val rewardedVideoAdUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitRv? ?: run {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdLoaded")
            return
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: loaded placement name " + rewardedVideoAdUnit.name)

        // loadInProgress and the retry count are cleared even when the platform does not report
        // ready, so the next load call can send a fresh request.
        rewardedVideoAdUnit.loadInProgress = false
        rewardedVideoAdUnit.resetRetryCount()
        val isReadyToPlay = _maxController.maxPlatform.videoIsReady(rewardedVideoAdUnit)
        // Revenue, network details and the loaded flag are set only when the platform confirms
        // readiness. Otherwise the unit stays unloaded.
        if (isReadyToPlay) {
            rewardedVideoAdUnit.revenue = ad.revenue
            rewardedVideoAdUnit.loadedNetwork = ad.networkName
            rewardedVideoAdUnit.networkPlacement = ad.networkPlacement
            rewardedVideoAdUnit.creativeId = ad.adReviewCreativeId ?: ""
            rewardedVideoAdUnit.setLoaded(true)
            rewardedVideoAdUnit.setLoadTimeStamp()
        }
        updateNameToAdUnitMap(rewardedVideoAdUnit.name, rewardedVideoAdUnit)
        // The decision maker hears about the load in both cases.
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!.onAdLoaded("REWARDED")
    }

    fun onAdLoadFailed(adUnitId: String, error: String, waterfallName: String?) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video load failed $adUnitId")
        val rewardedVideoAdUnit = getAdUnitForAdUnitId(adUnitId) as AdUnitRv? ?: run {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdLoadFailed")
            return
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: load fail placement name " + rewardedVideoAdUnit.name)

        // The retry count goes up before the delay is worked out, so each failure in a row waits
        // longer.
        rewardedVideoAdUnit.incRetryCount()
        rewardedVideoAdUnit.loadInProgress = false
        rewardedVideoAdUnit.setLoaded(false)
        updateNameToAdUnitMap(rewardedVideoAdUnit.name, rewardedVideoAdUnit)

        //Schedule future request to load ad as this got failed
        val retryDelay = (1000 * 2.0.pow(min(6.0, rewardedVideoAdUnit.retryCount.toDouble()))).toLong()
        // The delay is 1000 times 2 to the power min(6, retryCount). A retryCount of 1 gives 2000,
        // 3 gives 8000, and 6 or more stays capped at 64000.
        ExecutorUtil.scheduleTask({
            val optionalText = rewardedVideoAdUnit.adUnitId + "@" + (waterfallName ?: "")
            //track retry
            AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                rewardedVideoAdUnit, "retry", rewardedVideoAdUnit.retryCount.toString(), "", optionalText
            )

            // The retry goes through load, so it sends nothing if a load is already running or the
            // unit loaded in the meantime.
            load(rewardedVideoAdUnit.name)
        }, retryDelay,
            onError = {
                Logger.e("Mediation: Max:", "Could not schedule retrying load", it)
            }
        )
    }

    fun onAdDisplayedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view " + ad.adUnitId)
        // With rvCaching and its reload switch on, showing any placement other than VIDEO_1
        // reloads VIDEO_1. reload does nothing while VIDEO_1 is still loading.
        if (AdmonMediation.getInstance().featureController.rvCaching.isFeatureEnabled()) {
            val rvReloadSwitch: Boolean = AdmonMediation.getInstance().featureController.rvCaching.rvReloadSwitch
            if (rvReloadSwitch && ad.placement != "VIDEO_1") {
                reload("VIDEO_1")
            }
        }
        // Records that a rewarded video was viewed, tells the decision maker, hands the grant data
        // to feature listeners if any are set, and marks RV as the screen after app pause.
        AdmonMediation.getInstance().applicationData.setRewardedVideoView(true)
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!.onAdDisplayed("REWARDED")
        AdmonMediation.getInstance().featureListeners?.rvAfterRewardData(AdmonMediation.getInstance().featureController.grantApprovedData.toString())
        AdmonMediation.getInstance().mediation.mediationData.screenAfterAppPause = "RV" // rv played
    }

    fun onAdDisplayedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view property " + ad.adUnitId)
        val rewardedVideoAdUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitRv? ?: run {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdDisplayed")
            return
        }
        Logger.d("Mediation: Max:", "MaxRewardedVideos: view placement name " + rewardedVideoAdUnit.name)

        // The shown ad is used up: revenue is zeroed and loaded is cleared, so isAvailable returns
        // false until a new load succeeds.
        rewardedVideoAdUnit.revenue = 0.0
        rewardedVideoAdUnit.incViewCount()
        rewardedVideoAdUnit.setLoaded(false)
        rewardedVideoAdUnit.setViewTimeStamp()
        updateNameToAdUnitMap(rewardedVideoAdUnit.name, rewardedVideoAdUnit)
    }

    /**
     * Only forwards the error to the decision maker. State reset and reloading happen in
     * onAdDisplayFailedProperties.
     */
    fun onAdDisplayFailedLogic(ad: MaxAdInfo, error: String) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view failed " + ad.placement)
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!.onAdDisplayFailed("REWARDED", error)
    }

    fun onAdDisplayFailedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video view failed property " + ad.placement)
        // The playing flag is cleared before the lookup, so it resets even when no unit is found.
        isPlacementPlaying = false
        val rewardedVideoAdUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitRv? ?: run {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdDisplayedFailed")
            return
        }
        rewardedVideoAdUnit.revenue = 0.0
        rewardedVideoAdUnit.setLoaded(false)
        updateNameToAdUnitMap(rewardedVideoAdUnit.name, rewardedVideoAdUnit)
        resetInterpretedAdType()

        val maxAdPlacement = ad.placement
        // Reloads by the callback's placement when it is a valid string, otherwise by the unit's
        // own name. load returns false if no unit is registered under that name.
        load(if (!MediationUtil.isValidString(maxAdPlacement)) rewardedVideoAdUnit.name else maxAdPlacement!!) //reload the ad shown in case of failure
    }

    fun onAdClickedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video clicked " + ad.placement)
        // Click handling is done here; onAdClickedProperties below only logs.
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!.onAdClicked("REWARDED")
    }

    fun onAdClickedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video clicked property " + ad.placement)
    }

    fun onAdHiddenLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video hidden " + ad.placement)
        // This lookup goes through the controller, not through the video-only maps used by the
        // other callbacks.
        val rewardedVideoAdUnit = _maxController.getAdUnitForAdUnitId(ad.adUnitId) ?: run {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdHidden")
            return
        }
        // A grant is counted when the reward callback came and the ad was shown long enough, or the ad was shown for a long time
        var isRewardedVideo = false
        val rewardMeasurementTime = rewardedVideoAdUnit.getAdTimeSinceView()
        // For example, a reward callback plus a time since view of 7 counts as a grant. No reward
        // and 10 does not count, no reward and 16 counts, and a reward with mediation ad type 1
        // counts at any time.
        if ((videoSeenCompletely && rewardMeasurementTime >= 5) || rewardMeasurementTime > 15 || (videoSeenCompletely && rewardedVideoAdUnit.getMediationAdType() == 1)) {
            val optionalText: String = (rewardedVideoAdUnit.adUnitId + "@" + ad.placement + "@" + (ad.waterfallName ?: "") +
                        "@" + rewardedVideoAdUnit.retryCount + "@" + rewardedVideoAdUnit.gameViewRequestCount)
            AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
                rewardedVideoAdUnit,
                "grant",
                "",
                ad.networkName,
                optionalText
            )
            isRewardedVideo = true
        }
        // The reward flag is cleared whether or not a grant is counted.
        videoSeenCompletely = false
        // video_completed is tracked on every close, granted or not. Its text carries requestCount
        // where the grant text carries retryCount.
        val optionalText: String = (rewardedVideoAdUnit.adUnitId + "@" + ad.placement + "@" +
                    (if (ad.waterfallName != null) ad.waterfallName else "")
                    + "@" + rewardedVideoAdUnit.requestCount + "@" + rewardedVideoAdUnit.gameViewRequestCount)
        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
            rewardedVideoAdUnit,
            "video_completed",
            "",
            ad.networkName,
            optionalText
        )
        // The close time is recorded, and the decision maker learns whether a grant was counted.
        AdmonMediation.getInstance().applicationData.setLastRewardedVideoCloseTime()
        AdmonMediation.getInstance().mediation.singleMediationDecisionMaker!!.onAdHidden("REWARDED", isRewardedVideo)
    }

    fun onAdHiddenProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video hidden property " + ad.placement)
        // Clears the playing flag and every placement's interpreted type, then loads the next ad
        // by the callback's placement, or by the unit name when that placement is not a valid
        // string.
        isPlacementPlaying = false
        resetInterpretedAdType()

        val rewardedVideoAdUnit = getAdUnitForAdUnitId(ad.adUnitId) as AdUnitRv? ?: run {
            Logger.e("Mediation: Max:", "MaxRewardedVideos: adUnit not present for rewarded video in onAdHiddenProperties " + ad.placement)
            return
        }
        val adPlacement = ad.placement
        load(if (!MediationUtil.isValidString(adPlacement)) rewardedVideoAdUnit.name else adPlacement!!)
    }

    fun onUserRewardedLogic(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video rewarded " + ad.placement)
        // Found through the controller, like in onAdHiddenLogic.
        val rewardedVideoAdUnit = _maxController.getAdUnitForAdUnitId(ad.adUnitId) ?: run {
            Logger.e("Mediation: Max:", "MaxController: adUnit not present  in onUserRewarded. AdUnitId - " + ad.adUnitId
            )
            return
        }
        Logger.d("Mediation: Max:", "MaxController: Ad video rewarded - " + rewardedVideoAdUnit.name)
        val optionalText = (rewardedVideoAdUnit.adUnitId + "@" + ad.placement + "@" + (if (ad.waterfallName == null) "" else ad.waterfallName) + "@" + rewardedVideoAdUnit.retryCount + "@" + rewardedVideoAdUnit.gameViewRequestCount)
        AdmonMediation.getInstance().mediation.trackAdWithAdUnit(
            rewardedVideoAdUnit,
            "grant_approved",
            "",
            ad.networkName,
            optionalText
        )
        // The shorter grant thresholds in onAdHiddenLogic count only if this callback runs before
        // the hidden callback.
        videoSeenCompletely = true
    }

    /**
     * Only logs; the reward is tracked in onUserRewardedLogic.
     */
    fun onUserRewardedProperties(ad: MaxAdInfo) {
        Logger.d("Mediation: Max:", "MaxRewardedVideos: Rewarded Video rewarded property " + ad.placement)
    }
}

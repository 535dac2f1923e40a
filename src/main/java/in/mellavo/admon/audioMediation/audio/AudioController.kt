/*
 * Decides when an in-game audio ad may play, picks which of two ad networks (EvtaVio or Odeeo)
 * shows it, and tracks why a play was blocked. updateAdsEligibility turns the feature on, passes
 * consent to the networks and starts a recurring check that calls canShowAudioAds. Each check
 * resets a bitmask of failure reasons and re-runs every gate. When all gates pass, it schedules a
 * delayed task that calls showAd, which chooses a network by device volume and CPM. Network
 * callbacks and game events then update placementNamePlaying, the per-puzzle counters and the
 * in-progress flag, and the next check reads them.
 */
package `in`.mellavo.admon.audioMediation.audio

import `in`.mellavo.admon.AdmonMediation.Companion.instance
import `in`.mellavo.admon.AudioPlatform
import `in`.mellavo.admon.audioMediation.audio.evtaVio.EvtaVioController
import `in`.mellavo.admon.audioMediation.audio.feature.AudioFeatureController
import `in`.mellavo.admon.audioMediation.audio.odeeo.OdeeoController
import `in`.mellavo.admon.constants.TrackConstants
import `in`.mellavo.admon.getAudioPlatform
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlin.math.min

class AudioController {
    /**
     * Master switch read by every recurring check; when it is false, the next check stops the
     * timer.
     */
    private var audioAdsEnabled = false
    /**
     * Bitmask of this check's failure reasons, one bit per index from
     * AD_AUDIO_AD_TRACKING_PRIORITY. Each check saves the previous value before clearing it, so
     * tracking can compare consecutive checks.
     */
    private var triggerState = 0
    /**
     * Handle of the recurring check; null means no check is scheduled, which lets scheduleTimer
     * run again.
     */
    private var job: Job? = null
    /**
     * Set by initialize when eligibility must wait for a UID token; nothing in this class clears
     * it.
     */
    var isOdeeoSdkInitPending = false
    private var isAudioAdCancelledByUser = false
    /**
     * Guards against a second show while a countdown, show or view-fail timeout is still pending.
     * It is cleared when an ad closes, fails or is skipped.
     */
    private var audioAdShownAttemptInProgress = false
    /**
     * Armed only when showAd takes the volume-above-limit path; checkAndRetryOnViewFail clears it,
     * so each show gets at most one retry.
     */
    private var shouldRetryOnEvtaVioLoadFail = false
    /**
     * Starts true on each check; any updateTriggerState call makes it false, including one whose
     * reason is not in the priority map.
     */
    private var shouldShowAudioAd = false
    /**
     * Logo positions supplied by the game through onScreenChange and onWordClear; -1 means none is
     * available. getFinalLogoPosition reads them in that order.
     */
    private var gridCellOverlapOnPuzzleClearVariant = -1
    private var gridCellOverlapOnWordClearedVariant = -1
    private var finalLogoPosition = -1
    private val triggerFailCaseLength = 12
    /**
     * Parallel arrays indexed by tracking priority: a 1 flag and the reason's value for each
     * failed gate. Their length of 12 means every priority in the map must be below 12.
     */
    private var pauseConditions = IntArray(triggerFailCaseLength)
    private var pauseConditionsValue = arrayOfNulls<String>(triggerFailCaseLength)
    private val triggerFailConditionSeparator = "_"
    /**
     * Holds the consent passed to initialize while updateAdsEligibility is deferred.
     */
    var consentStatus = false

    val audioPlatform: AudioPlatform = getAudioPlatform()

    val audioFeatureController = AudioFeatureController()

    val evtaVioController = EvtaVioController(this)

    val odeeoController = OdeeoController(this)

    /**
     * Network currently playing. Empty or "skipped" means nothing is playing; "evtavio" and
     * "odeeo" select the controller used for pause, resume and force-close.
     */
    private var placementNamePlaying = ""

    /**
     * Either applies eligibility now or, while the UID integration says to wait, only records
     * consent and marks Odeeo init as pending. In the waiting case audioAdsEnabled stays false and
     * no timer starts until updateAdsEligibility is called.
     */
    suspend fun initialize(hasConsent: Boolean) {
        Logger.d("Audio:", "AudioController: initialize")

        audioFeatureController.initialize()

        if (instance.featureController.uidIntegration.shouldWaitForUidToken()) {
            consentStatus = hasConsent
            isOdeeoSdkInitPending = true
        } else {
            updateAdsEligibility(hasConsent)
        }
    }

    /**
     * Ads stay off when surfacing is ineligible. The early return does not stop a running timer,
     * but the next check sees audioAdsEnabled false and stops it.
     */
    fun updateAdsEligibility(hasConsent: Boolean) {
        if (!audioFeatureController.getAudioSurfacingEligibility()) {
            audioAdsEnabled = false
            return
        }

        audioAdsEnabled = true
        // Consent is pushed before any network is initialised or made eligible below.
        if (hasConsent)
            grantConsent()
        else
            revokeConsent()

        // On the first session of the day, the puzzle gap and the per-puzzle count restart from
        // zero, so yesterday's gap no longer blocks ads.
        if (instance.applicationData.firstSessionOfTheDay) {
            instance.audioMediation.audioMediationData!!.audioAdPuzzleGap = 0
            instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle = 0
        }

        // With the mediated layer, each network is started only if its own init switch is on.
        // Without it, only Odeeo is made eligible.
        if (audioFeatureController.getAudioMediatedLayerEligibility()) {
            if(audioFeatureController.audioMediatedLayer.audioMediationOdeeoSDKInitSwitch)
                odeeoController.updateOdeeoAdsEligibility(audioFeatureController.getAudioSurfacingEligibility(), audioFeatureController.audioSurfacing.audioAdsUIVariant)
            if(audioFeatureController.audioMediatedLayer.audioMediationEvtaVioSDKInitSwitch)
                evtaVioController.initialiseEvtaVioSDK()
        }
        else
            odeeoController.updateOdeeoAdsEligibility(audioFeatureController.getAudioSurfacingEligibility(), audioFeatureController.audioSurfacing.audioAdsUIVariant)
        // Runs on every path that enables ads; scheduleTimer ignores the call when a job already
        // exists.
        scheduleTimer()
    }

    val audioAdsEligibility: Boolean get() = audioAdsEnabled

    /**
     * The null check prevents duplicate recurring jobs when eligibility or a resume calls this
     * again. The 10000 is paired with an error message that describes the check as running every
     * 10 seconds.
     */
    private fun scheduleTimer() {
        if (job != null) {
            return
        }
        job = ExecutorUtil.scheduleRoutineTask({
            canShowAudioAds()
        }, 10000, { exception ->
            Logger.e("Audio:", "Could not schedule audio ads check after every 10 seconds", exception)
        })
    }

    private fun stopTimer() {
        job?.cancel()
        job = null
    }

    /**
     * Records one failed gate by setting bit 1 shl priority and filling the matching array slots.
     * For example, a reason with priority 3 ORs 8 into triggerState. Unknown reasons still block
     * the show but leave no bit.
     */
    private fun updateTriggerState(triggerFailReason: String, triggerFailReasonValue: String) {
        shouldShowAudioAd = false
        if (!TrackConstants.AD_AUDIO_AD_TRACKING_PRIORITY.containsKey(triggerFailReason)) {
            Logger.e("Audio:", "AudioController: audioAds: trigger fail reason not in the tracking map: $triggerFailReason $triggerFailReasonValue")
            return
        }
        triggerState = triggerState or (1 shl TrackConstants.AD_AUDIO_AD_TRACKING_PRIORITY[triggerFailReason]!!)
        pauseConditions[TrackConstants.AD_AUDIO_AD_TRACKING_PRIORITY[triggerFailReason]!!] = 1
        pauseConditionsValue[TrackConstants.AD_AUDIO_AD_TRACKING_PRIORITY[triggerFailReason]!!] = triggerFailReasonValue
        Logger.d("Audio:", "AudioController: audioAds: not showing audio ad because: $triggerFailReason $triggerFailReasonValue")
    }

    /**
     * Precedence: -1 off the trigger screens, then the configured UI variant if the game's
     * colon-separated list contains it, then the puzzle-clear variant, then -1 if the overlap
     * switch is 0, and otherwise the word-cleared variant. For example, with a list "1:3" and
     * variant 3, the result is 3.
     */
    private fun getFinalLogoPosition(): Int {
        if (!canShowAudioAdOnScreen()) {
            Logger.d("Audio:", "AudioController: getFinalLogoPosition: can't show audio ad on this screen")
            return -1
        }

        val variant = audioFeatureController.audioSurfacing.audioAdsUIVariant
        val audioAdUiList = GameSpecificUtil.audioAdUi().split(":")
        if (audioAdUiList.contains(variant.toString())) {
            Logger.d("Audio:", "AudioController: getFinalLogoPosition: ui switch value matches with game UI list")
            return variant
        }

        if (gridCellOverlapOnPuzzleClearVariant != -1) {
            Logger.d("Audio:", "AudioController: getFinalLogoPosition: default position is available")
            return gridCellOverlapOnPuzzleClearVariant
        }

        if (audioFeatureController.audioSurfacing.gridCellOverlapSwitch == 0) {
            Logger.d("Audio:", "AudioController: getFinalLogoPosition: grid call overlap check is off")
            return -1
        }

        Logger.d("Audio:", "AudioController: getFinalLogoPosition: on word cleared variant $gridCellOverlapOnWordClearedVariant")
        return gridCellOverlapOnWordClearedVariant
    }

    /**
     * Returns -1 for 0 instead of the 32 that numberOfTrailingZeros gives; 12 (binary 1100) gives
     * 2. The result is the lowest priority index that failed.
     */
    private fun getLeastSignificantBitIndex(num: Int): Int {
        if (num == 0) {
            return -1
        }
        return Integer.numberOfTrailingZeros(num)
    }

    /**
     * Runs the full gate list on each timer tick. Failures do not stop later gates, so every
     * failing reason is recorded in one pass. Only when none failed does it start the
     * countdown-then-show sequence.
     */
    private fun canShowAudioAds() {
        Logger.d("Audio:", "AudioController: canShowAudioAds 0")
        shouldShowAudioAd = true
        var initialTriggerState = triggerState
        triggerState = 0

        pauseConditions = IntArray(triggerFailCaseLength) { 0 }
        pauseConditionsValue = Array<String?>(triggerFailCaseLength) { "0" }

        // The reset above comes first, so a disabled controller leaves an empty failure state.
        if (!audioAdsEnabled) { // stop the timer if audio ads are not enabled
            stopTimer()
            return
        }

        Logger.d("Audio:", "AudioController: canShowAudioAds 1")
        // The gates are skipped entirely, with no tracking, while a show is in progress, the
        // screen is not a trigger screen, the app is paused or a network is playing.
        if (!audioAdShownAttemptInProgress && canShowAudioAdOnScreen() && !instance.applicationData.appPause && (placementNamePlaying.isEmpty() || placementNamePlaying == "skipped")) {
            Logger.d("Audio:", "AudioController: canShowAudioAds 2")
            if (!FeatureUtil.isUserPayerFlagEligible(audioFeatureController.audioSurfacing.payerFlag) || instance.featureController.historicalClient.userNoAdsStatus) {
                // Payers or no-ads users turn ads off for good in this controller. The value is
                // "payer@both", where the second part is 1 only when the user is a payer with the
                // no-ads status, for example "1@1".
                audioAdsEnabled = false
                val payerStatus = if (instance.applicationData.payerStatus) 1 else 0
                updateTriggerState("pnp_status", "$payerStatus@${if (payerStatus != 0 && instance.featureController.historicalClient.userNoAdsStatus) 1 else 0}")
            }

            Logger.d("Audio:", "AudioController: canShowAudioAds 3")
            if (!audioFeatureController.audioSurfacing.isSoundSwitchEnabled && !instance.applicationData.appSoundStatus) {
                updateTriggerState("sound_not_on", "1")
            }

            Logger.d("Audio:", "AudioController: canShowAudioAds 4")
            finalLogoPosition = getFinalLogoPosition()
            if (finalLogoPosition == -1)
                updateTriggerState("grid_cell_overlap", "1")


            Logger.d("Audio:", "AudioController: canShowAudioAds 5")
            // checks for ad gap
            if (instance.audioMediation.audioMediationData!!.audioAdPuzzleGap > 0 && instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle <= 0)
                updateTriggerState("puzzle_gap_limit", "" + instance.audioMediation.audioMediationData!!.audioAdPuzzleGap)

            Logger.d("Audio:", "AudioController: canShowAudioAds 6")
            val lastAdsSwitch = audioFeatureController.audioSurfacing.lastAdsSwitch
            val timeLastAds = audioFeatureController.audioSurfacing.timeLastAds
            val currentTimestamp = MediationUtil.getCurrentTimestamp()
            // Among the three ad-type cooldowns and the puzzle-open cooldown, only one that waits
            // longer than the largest recorded so far gets its bit. For example, an audio wait of
            // 20 followed by an interstitial wait of 15 records only the audio cooldown.
            var maxWaitingTimeFromOtherAds = 0L

            if (lastAdsSwitch[0] == 1) {
                val lastAudioCloseTime = instance.applicationData.lastAudioCloseTime
                // Waiting time is the cooldown minus the time elapsed since the last close, in
                // getCurrentTimestamp's units. For example, a cooldown of 30 with 10 elapsed
                // leaves 20.
                val waitingTime: Long = timeLastAds[0] - (currentTimestamp - lastAudioCloseTime)
                if ((currentTimestamp - lastAudioCloseTime) <= timeLastAds[0] && waitingTime > 0) {
                    updateTriggerState("audio_ad_cooldown", "$waitingTime")
                    maxWaitingTimeFromOtherAds = waitingTime
                }
            }
            if (lastAdsSwitch[1] == 1) {
                val lastInterstitialCloseTime = instance.applicationData.lastInterstitialCloseTime
                val waitingTime: Long = timeLastAds[1] - (currentTimestamp - lastInterstitialCloseTime)
                if ((currentTimestamp - lastInterstitialCloseTime) <= timeLastAds[1] && waitingTime > maxWaitingTimeFromOtherAds) {
                    updateTriggerState("it_ad_cooldown", "$waitingTime")
                    maxWaitingTimeFromOtherAds = waitingTime
                }
            }
            if (lastAdsSwitch[2] == 1) {
                val lastRewardedVideoCloseTime = instance.applicationData.lastRewardedVideoCloseTime
                val waitingTime: Long = timeLastAds[2] - (currentTimestamp - lastRewardedVideoCloseTime)
                if ((currentTimestamp - lastRewardedVideoCloseTime) <= timeLastAds[2] && waitingTime > maxWaitingTimeFromOtherAds) {
                    updateTriggerState("w2e_ad_cooldown", "$waitingTime")
                    maxWaitingTimeFromOtherAds = waitingTime
                }
            }

            Logger.d("Audio:", "AudioController: canShowAudioAds 7")
            // checks for puzzle open
            val timeSinceLastPuzzleOpen = currentTimestamp - instance.applicationData.puzzleOpenTime
            // Same rule as the cooldowns, measured from puzzleOpenTime against
            // timeFromPuzzleStart.
            val waitingTime: Long = audioFeatureController.audioSurfacing.timeFromPuzzleStart - timeSinceLastPuzzleOpen
            if (timeSinceLastPuzzleOpen <= audioFeatureController.audioSurfacing.timeFromPuzzleStart && waitingTime > maxWaitingTimeFromOtherAds)
                updateTriggerState("puzzle_open_cooldown", "" + waitingTime)

            Logger.d("Audio:", "AudioController: canShowAudioAds 8")
            // checks for puzzle clear threshold
            if (instance.applicationData.getPuzzleClearThresholdStatus())
                updateTriggerState("puzzle_left_words", "")

            Logger.d("Audio:", "AudioController: canShowAudioAds 9")
            if (instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle >= audioFeatureController.audioSurfacing.maxAudioAdsLimit)
                updateTriggerState("audio_ads_seen_limit", "${instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle}")

            Logger.d("Audio:", "AudioController: canShowAudioAds 10")
            // Called last among the gates, so availability is queried only after the rest have
            // been evaluated.
            if (!isAdAvailable())
                updateTriggerState("ad_not_available", "")

            Logger.d("Audio:", "AudioController: canShowAudioAds 11")
            if (!shouldShowAudioAd) {
                Logger.d("Audio:", "AudioController: can't show audio ad")

                // Detailed tracking fires whenever this check fails with a different non-empty set
                // of reasons. Otherwise it fires only when the lowest failing priority changes;
                // for example, 0110 then 0010 keep index 1 and send nothing.
                if (audioFeatureController.audioSurfacing.detailedTrackingSwitch == 1 && initialTriggerState != triggerState && triggerState != 0)
                    sendAudioAdTriggerFailTracking()
                else if (getLeastSignificantBitIndex(initialTriggerState) != getLeastSignificantBitIndex(triggerState))
                    sendAudioAdTriggerFailTracking()
                return
            }

            // From here the attempt is owned by this flow until a timeout, failure or close clears
            // audioAdShownAttemptInProgress.
            isAudioAdCancelledByUser = false
            audioAdShownAttemptInProgress = true

            if (audioFeatureController.audioSurfacing.audioCountdownTime > 0) {
                // A positive countdown shows a toaster first and delays the show by countdown
                // seconds plus 500. For example, a countdown of 3 gives a delay of 3500.
                instance.audioMediationListeners!!.showAudioAdToasterOnStart(audioFeatureController.audioSurfacing.audioCountdownTime, finalLogoPosition)
                instance.audioMediation.trackAd("toaster_view", "${instance.applicationData.screen}.${instance.applicationData.puzzle}", "true", "", "")
            }

            // The flag was cleared two lines up, so the else branch runs only if
            // setIsAudioAdCanceledByUser ran in between.
            if (!isAudioAdCancelledByUser) {
                ExecutorUtil.scheduleTask({
                    try {
                        // Re-checked after the countdown, because the user may have opted out or
                        // left the trigger screens meanwhile. That case stamps view and close
                        // times, so the audio cooldown applies as if an ad had played.
                        if (isAudioAdCancelledByUser || !canShowAudioAdOnScreen()) {
                            isAudioAdCancelledByUser = false
                            audioAdShownAttemptInProgress = false
                            instance.applicationData.setLastAudioViewTime()
                            instance.applicationData.setLastAudioCloseTime()
                            instance.audioMediation.trackAd("ad_trigger", "${instance.applicationData.screen}.${instance.applicationData.puzzle}", "fail", "user_opt_out", "")
                        } else {
                            instance.audioMediation.trackAd("ad_trigger", "${instance.applicationData.screen}.${instance.applicationData.puzzle}", "success", "", "")
                            updateUiVariant()
                            showAd()

                            // Acts as a view timeout: if no network reports playing within 5000,
                            // the attempt is released and view_fail is tracked.
                            ExecutorUtil.scheduleTask({
                                if (placementNamePlaying.isEmpty() || placementNamePlaying == "skipped") {
                                    shouldShowAudioAd = true
                                    audioAdShownAttemptInProgress = false
                                    instance.audioMediation.trackAd("view_fail", "${instance.applicationData.screen}.${instance.applicationData.puzzle}", "true", "", "")
                                }
                            }, 5000, { exception ->
                                Logger.e("Audio:", "Could not schedule audio ads view fail", exception)
                            })
                        }
                    } catch (e : Exception) {
                        Logger.e("Audio:", "AudioController: canShowAudioAds: exception in scheduled task: ${e::class.simpleName}", e)
                        // Any exception releases the attempt, so a later timer tick can try again.
                        shouldShowAudioAd = true
                        audioAdShownAttemptInProgress = false
                    }
                }, (audioFeatureController.audioSurfacing.audioCountdownTime * 1000).toLong() + 500, { exception ->
                    Logger.e("Audio:", "Could not schedule audio ads show", exception)
                    shouldShowAudioAd = true
                    audioAdShownAttemptInProgress = false
                })
            } else {
                isAudioAdCancelledByUser = false
                audioAdShownAttemptInProgress = false
                instance.applicationData.setLastAudioViewTime()
                instance.applicationData.setLastAudioCloseTime()
                instance.audioMediation.trackAd("ad_trigger", "${instance.applicationData.screen}.${instance.applicationData.puzzle}", "fail", "user_opt_out", "")
            }
        }
    }

    /**
     * Serialises the two arrays in priority order, joined by "_". For example, if only priority 2
     * failed with value 20, the reason is "0_0_1_0_0_0_0_0_0_0_0_0" and the value starts
     * "0_0_20_0". Slots never written since construction are null and are sent as empty text.
     */
    private fun sendAudioAdTriggerFailTracking() {
        val tag = if(audioFeatureController.audioSurfacing.detailedTrackingSwitch == 1) "ad_trigger_detailed" else "ad_trigger"
        val puzzleNum = instance.applicationData.puzzle
        val screenName = instance.applicationData.screen
        val reason = pauseConditions.joinToString(triggerFailConditionSeparator)
        val value = pauseConditionsValue.joinToString(triggerFailConditionSeparator) { it.orEmpty() }
        instance.audioMediation.trackAd(
            "audio",
            tag,
            "$screenName.$puzzleNum",
            "fail",
            reason,
            value
        )
    }

    /**
     * An empty screen name is rejected before matching. Otherwise the screen qualifies when any
     * configured trigger entry's contains reports it.
     */
    private fun canShowAudioAdOnScreen(): Boolean {
        if (instance.applicationData.screen.isEmpty())
            return false

        val triggerScreens = instance.admonConfig.audioTriggerScreens
        return triggerScreens.any { it.contains(instance.applicationData.screen) }
    }

    fun setPlacementNamePlaying(value: String) {
        this.placementNamePlaying = value
        if (this.placementNamePlaying.isEmpty() || this.placementNamePlaying == "skipped") {
            audioAdShownAttemptInProgress = false
            return
        }

        if (instance.applicationData.appPause)
            handleActivityState(false)
    }

    /**
     * Records the play time as now minus lastAudioViewTime, together with the network that was
     * playing. An "inmobi" value does nothing here but is still tracked.
     */
    private fun forceCloseAd() {
        when (placementNamePlaying) {
            "evtavio" -> evtaVioController.forceCloseAd()
            "odeeo" -> odeeoController.forceCloseAd()
            "inmobi" -> Unit
            else -> Logger.d("Audio:", "AudioController: forceCloseAd: no case match found: $placementNamePlaying")
        }
        instance.audioMediation.trackAd("ad_force_close", "${instance.applicationData.screen}.${instance.applicationData.puzzle}", "${MediationUtil.getCurrentTimestamp() - instance.applicationData.lastAudioViewTime}", placementNamePlaying, "")
    }

    /**
     * In the mediated layer, the only false result is when neither network has an ad and no
     * exception occurred. Outside that layer, or after an exception, Odeeo alone decides.
     */
    private fun isAdAvailable(): Boolean {
        try {
            if (audioFeatureController.getAudioMediatedLayerEligibility()) {
                val volume = DeviceUtil.deviceVolumePercentage
                Logger.d("Audio:", "AudioController: isAdAvailable device volume comparison: $volume ${audioFeatureController.audioMediatedLayer.audioMediationSoundCheckLimit}")
                // EvtaVio counts only above the volume limit, while Odeeo counts at any volume.
                // If the check throws, only Odeeo is consulted.
                if (volume > audioFeatureController.audioMediatedLayer.audioMediationSoundCheckLimit) {
                    // check for evtavio
                    if (evtaVioController.isAdAvailable())
                        return true
                }
                if (odeeoController.isAdAvailable())
                    return true
                return false
            }
        } catch (e : Exception) {
            Logger.e("Audio:", "AudioController: exception while checking ad availability", e)
        }
        return odeeoController.isAdAvailable()
    }

    /**
     * Both networks receive the position chosen by the last check, whichever one will show.
     */
    private fun updateUiVariant() {
        evtaVioController.updateUiVariant(finalLogoPosition)
        odeeoController.updateUiVariant(finalLogoPosition)
    }

    /**
     * Nothing is shown while the app is paused. The choice runs on a background launch, and every
     * path that does not return early ends with Odeeo showing.
     */
    private fun showAd() {
        if (instance.applicationData.appPause)
            return
        ExecutorUtil.launchDefault({
            try {
                if (audioFeatureController.getAudioMediatedLayerEligibility()) {
                    val volume = DeviceUtil.deviceVolumePercentage
                    // Tracking is wrapped on its own, so a failure in the CPM report does not stop
                    // the show.
                    try {
                        val isEvtaVioAdAvailable = evtaVioController.isAdAvailable()
                        val isOdeeoAdAvailable = odeeoController.isAdAvailable()
                        val availability = "$isEvtaVioAdAvailable@$isOdeeoAdAvailable"
                        instance.audioMediation.trackAd("show_audio_cpm", availability, "$volume", "odeeo@evtavio", "${odeeoController.getExpectedCpm()}@${ evtaVioController.getAvailableCPM()}")
                    } catch (e : Exception) {
                        Logger.e("Audio:", "AudioController: exception while firing show audio cpn tracking", e)
                    }

                    // evtavio is only considered above the device volume limit, otherwise odeeo is shown
                    if (volume > audioFeatureController.audioMediatedLayer.audioMediationSoundCheckLimit) {
                        // Armed before the choice, so a later view fail from either network can
                        // trigger one retry.
                        shouldRetryOnEvtaVioLoadFail = true
                        val evtaVioCPM = evtaVioController.getAvailableCPM()
                        val odeeoCPM = odeeoController.getExpectedCpm()
                        val evtaVioExpectedCPM = evtaVioCPM
                        val odeeoExpectedCPM = odeeoCPM
                        val minCPMEvtaVio = audioFeatureController.audioMediatedLayer.minCpmEvtaVio
                        Logger.d("Audio:", "AudioController: showAd cpm comparison: $evtaVioExpectedCPM $odeeoExpectedCPM $minCPMEvtaVio")
                        // EvtaVio wins when its CPM beats the lower of Odeeo's CPM and
                        // minCpmEvtaVio; e.g. Odeeo 2.0, minimum 1.5 and EvtaVio 1.8 gives
                        // EvtaVio. Either way, the other network is used if the preferred one has
                        // no ad.
                        if (evtaVioExpectedCPM > min(odeeoController.getExpectedCpm(), audioFeatureController.audioMediatedLayer.minCpmEvtaVio)) {
                            if (evtaVioController.isAdAvailable())
                                evtaVioController.showAd()
                            else if (odeeoController.isAdAvailable())
                                odeeoController.showAd()
                        } else {
                            if (odeeoController.isAdAvailable())
                                odeeoController.showAd()
                            else if (evtaVioController.isAdAvailable())
                                evtaVioController.showAd()
                        }
                        // Skips the Odeeo fallback below, which is reached only when the mediated
                        // layer is off, the volume is at or below the limit, or an exception
                        // occurred.
                        return@launchDefault
                    }
                }
            } catch (e: Exception) {
                Logger.e("Audio:", "AudioController: exception while calculating tracking priority", e)
            }
            odeeoController.showAd()
        })
    }

    /**
     * EvtaVio receives consent only when the mediated layer is eligible; Odeeo always receives it.
     */
    private fun grantConsent() {
        Logger.d("Audio:", "AudioController: grantConsent")
        if (audioFeatureController.getAudioMediatedLayerEligibility()) {
            evtaVioController.updateConsentStatus(true)
        }
        odeeoController.updateConsentStatus(true)
    }

    private fun revokeConsent() {
        Logger.d("Audio:", "AudioController: revokeConsent")
        if (audioFeatureController.getAudioMediatedLayerEligibility()) {
            evtaVioController.updateConsentStatus(false)
        }
        odeeoController.updateConsentStatus(false)
    }

    /**
     * Resume restarts the checks and pause stops them. The playing network is paused or resumed
     * only when no other full-screen placement is playing, and the multi-mediation full-screen
     * check is skipped on resume. Otherwise any playing audio ad is force-closed.
     */
    fun handleActivityState(isResume: Boolean) {
        if (isResume)
            scheduleTimer()
        else
            stopTimer()

        val mediationDecisionMaker = instance.mediation.multiMediationDecisionMaker
        if (isResume || mediationDecisionMaker == null || !mediationDecisionMaker.isAnyFullScreenAdPlaying) {
            val singleMediationDecisionMaker = instance.mediation.singleMediationDecisionMaker
            if (singleMediationDecisionMaker == null || !singleMediationDecisionMaker.isPlacementPlaying()) {
                // EvtaVio is forwarded only inside the mediated layer, while Odeeo is forwarded
                // whenever it is playing.
                if (audioFeatureController.getAudioMediatedLayerEligibility() && placementNamePlaying == "evtavio")
                    evtaVioController.handleActivityState(isResume)
                else if (placementNamePlaying == "odeeo")
                    odeeoController.handleActivityState(isResume)
                return
            }
        }

        // a fullscreen ad is playing
        if (placementNamePlaying.isNotEmpty())
            forceCloseAd()
    }

    /**
     * Read straight from the mediated-layer config on each access.
     */
    val destroyCount: Int get() {
        return audioFeatureController.audioMediatedLayer.audioMediationDestroyCount
    }

    fun forceDestroyAds(mediationName: String) {
        when (mediationName) {
            "evtavio" -> odeeoController.destroyAd(true)
            "odeeo" -> Unit
            "inmobi" -> Unit
            else -> Logger.d("Audio:", "AudioController: forceDestroyAds: no case match found: $mediationName")
        }
    }

    /**
     * Every network's impression is tracked with its revenue, but only Odeeo's is forwarded to the
     * feature controller.
     */
    fun onAudioImpressionReceived(networkName: String, placementId: String, adType: String, sessionId: String, revenue: Double) {
        instance.audioMediation.trackILRDWithNetwork(networkName, placementId, adType, sessionId, revenue)
        if (networkName == "odeeo")
            instance.featureController.onAudioImpressionReceived("odeeo", revenue, 2)
    }

    /**
     * Each call ends the current puzzle's count and moves the gap one step toward 0, never below
     * it. For example, a gap of 3 becomes 2.
     */
    fun resetAudioAdsParams() {
        gridCellOverlapOnPuzzleClearVariant = -1
        gridCellOverlapOnWordClearedVariant = -1
        val currentAudioAdPuzzleGap = instance.audioMediation.audioMediationData!!.audioAdPuzzleGap
        instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle = 0
        if(currentAudioAdPuzzleGap > 0)
            instance.audioMediation.audioMediationData!!.audioAdPuzzleGap = currentAudioAdPuzzleGap - 1
        else
            instance.audioMediation.audioMediationData!!.audioAdPuzzleGap = 0
    }

    /**
     * Sets the gap to audioPuzzleGap + 1 so that the following resets block whole puzzles. With
     * audioPuzzleGap 2, the gap becomes 3, and then resets take it to 2 and 1 (blocked) and then 0
     * (allowed), so two puzzles are skipped.
     */
    fun afterAudioAdView() {
        instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle = instance.audioMediation.audioMediationData!!.numAudioSeenOnAPuzzle + 1
        instance.audioMediation.audioMediationData!!.audioAdPuzzleGap = audioFeatureController.audioSurfacing.audioPuzzleGap + 1

        instance.applicationData.setLastAudioViewTime()
        instance.audioMediationListeners!!.onAudioAdDisplayed()
    }

    /**
     * The game's close callback and end toaster run 1000 later. The attempt flag and close time
     * are updated immediately, so the cooldown starts at the close itself.
     */
    fun afterAudioAdClose() {
        ExecutorUtil.scheduleTask({
            instance.audioMediationListeners!!.onAudioAdClosed()
            if (audioFeatureController.audioSurfacing.audioCountdownTime > 0) {
                instance.audioMediationListeners!!.showAudioAdToasterOnEnd(finalLogoPosition)
                instance.audioMediation.trackAd("toaster_close", "${instance.applicationData.screen}.${instance.applicationData.puzzle}", "true", "", "")
            }
        }, 1000, { exception ->
            Logger.e("Audio:", "Could not schedule audio ads close callback to game", exception)
        })
        audioAdShownAttemptInProgress = false
        instance.applicationData.setLastAudioCloseTime()
        // A "skipped" marker is kept; otherwise clearing the name goes through
        // setPlacementNamePlaying, which also releases the attempt.
        if(placementNamePlaying != "skipped")
            setPlacementNamePlaying("")
    }

    fun setIsAudioAdCanceledByUser() {
        isAudioAdCancelledByUser = true
    }

    /**
     * First refreshes both logo variants. Then, if an ad is playing, decides from screenSwitch
     * whether it may continue: index 0 applies to full screens and index 1 to popups.
     */
    fun onScreenChange(gridCellOverlapClearedVariant: Int, gridCellOverlapClearedUiVariantOnWords: Int) {
        gridCellOverlapOnPuzzleClearVariant = gridCellOverlapClearedVariant
        if (gridCellOverlapClearedUiVariantOnWords != -1)
            gridCellOverlapOnWordClearedVariant = gridCellOverlapClearedUiVariantOnWords
        else {
            // With no word-cleared position from the game, fallbackSwitch is used only if the
            // game's UI list contains it. For example, with "1:2", a fallback of 2 is used and a
            // fallback of 5 gives -1.
            if (GameSpecificUtil.audioAdUi().split(":").contains("${audioFeatureController.audioSurfacing.fallbackSwitch}"))
                gridCellOverlapOnWordClearedVariant = audioFeatureController.audioSurfacing.fallbackSwitch
            else
                gridCellOverlapOnWordClearedVariant = -1
        }

        if (placementNamePlaying.isEmpty() || placementNamePlaying == "skipped") {
            audioAdShownAttemptInProgress = false
            return
        }

        var screenName = instance.applicationData.screen
        var isPopup = instance.applicationData.popup

        val audioTriggerScreenName = instance.admonConfig.audioTriggerScreens
        var isCurrentScreenLegal = audioTriggerScreenName.any { it.contains(screenName) }
        var screenSwitch = audioFeatureController.audioSurfacing.screenSwitch
        // Mode 0 closes the ad on any non-trigger screen; mode 1 also lets it continue on the
        // configured continue screens. Other values leave it playing.
        if (!screenSwitch.isEmpty() && !isPopup) {
            when (screenSwitch[0]) {
                0 -> {
                    if (!isCurrentScreenLegal)
                        forceCloseAd()
                }
                1 -> {
                    if (!isCurrentScreenLegal) {
                        val audioContinueScreen = instance.admonConfig.audioContinueScreens
                        isCurrentScreenLegal = audioContinueScreen.any { it.contains(screenName) }
                        if (!isCurrentScreenLegal)
                            forceCloseAd()
                    }
                }
                else -> {}
            }
        }

        // For popups, mode 0 closes the ad off the trigger screens. Mode 1 keeps it playing on a
        // trigger screen unless the screen is in the discontinue-popup list, and closes it
        // everywhere else.
        if (screenSwitch.size > 1 && isPopup) {
            when (screenSwitch[1]) {
                0 -> {
                    if (!isCurrentScreenLegal)
                        forceCloseAd()
                }
                1 -> {
                    if (isCurrentScreenLegal) {
                        val discontinueOnPopups = instance.admonConfig.audioDiscontinuePopups
                        isCurrentScreenLegal = discontinueOnPopups.any { it.contains(screenName) }
                        if (!isCurrentScreenLegal)
                            return
                    }
                    forceCloseAd()
                }
                else -> {}
            }
        }
    }

    /**
     * Same variant refresh as the start of onScreenChange, without the playing-ad screen checks.
     */
    fun onWordClear(gridCellOverlapClearedUiVariantOnWords: Int) {
        if (gridCellOverlapClearedUiVariantOnWords != -1)
            gridCellOverlapOnWordClearedVariant = gridCellOverlapClearedUiVariantOnWords
        else {
            if (GameSpecificUtil.audioAdUi().split(":").contains("${audioFeatureController.audioSurfacing.fallbackSwitch}"))
                gridCellOverlapOnWordClearedVariant = audioFeatureController.audioSurfacing.fallbackSwitch
            else
                gridCellOverlapOnWordClearedVariant = -1
        }
    }

    fun checkAndRetryOnViewFail() {
        // At most one retry happens per show, since the flag is cleared before retrying. The
        // network is chosen by evtaVioRetrySwitch, not by which one failed.
        if (audioFeatureController.audioMediatedLayer.retryOnLoadFailSwitch == 1 && shouldRetryOnEvtaVioLoadFail) {
            shouldRetryOnEvtaVioLoadFail = false
            if (audioFeatureController.audioMediatedLayer.evtaVioRetrySwitch == 1) {
                Logger.d("Audio:", "AudioController: checkAndRetryOnViewFail: retrying for EvtaVio")
                if (evtaVioController.isAdAvailable())
                    evtaVioController.showAd()
                else
                    handleViewFail(0, "evtavio", "retry", false)
            } else {
                Logger.d("Audio:", "AudioController: checkAndRetryOnViewFail: retrying for Odeeo")
                if (odeeoController.isAdAvailable())
                    odeeoController.showAd()
                else
                    handleViewFail(0, "odeeo", "retry", true)
            }
        } else {
            // With retry off or already used, the failure is recorded at once with no delay.
            handleViewFail(0, "odeeo", "retry", false)
        }
    }

    /**
     * The delay is given in seconds and scaled by 1000 for the scheduler. When the task runs,
     * view_fail is tracked only if no network has started playing, and the attempt is always
     * released.
     */
    fun handleViewFail(delay: Long, networkName: String, viewFailType: String, actualViewFail: Boolean) {
        if (actualViewFail)
            audioAdShownAttemptInProgress = false

        ExecutorUtil.scheduleTask({
            if (placementNamePlaying.isEmpty()) {
                Logger.d("Audio:", "AudioController: handleViewFail: placementNamePlaying")
                instance.audioMediation.trackAd("view_fail", "${instance.applicationData.screen}.${instance.applicationData.puzzle}", "true", networkName, viewFailType)
            }
            audioAdShownAttemptInProgress = false
        }, delay * 1000, { exception ->
            Logger.e("Audio:", "Could not schedule audio ads handle view fail", exception)
        })
    }

    /**
     * Delegates entirely to the feature controller.
     */
    fun getSessionData(data: JsonObject): JsonObject {
        return audioFeatureController.getSessionData(data)
    }

}

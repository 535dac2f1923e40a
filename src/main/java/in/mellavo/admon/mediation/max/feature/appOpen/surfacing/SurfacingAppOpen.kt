/*
 * Decides whether an app open ad may be shown, and tracks app minimize and resume events.
 * initialize loads a runtime config string picked by experiment variant, then checks user
 * eligibility, and only then samples the tracking flag; every later check reads that runtime and
 * the isFeatureEnabled result, so initialize must run first. canShowAppOpen applies hard gates
 * that return false silently, then soft gates that each record a blocking reason, and reports the
 * final outcome as a success or fail trigger event. A frequency counter kept here and a puzzle gap
 * kept in mediationData are both set by handleAppOpenAdShown, then worn down by appResume and
 * onPuzzleClear.
 */
package `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.constants.TrackConstants
import `in`.mellavo.admon.health.FeatureHealth
import `in`.mellavo.admon.model.FeatureInterface
import `in`.mellavo.admon.util.FeatureUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class SurfacingAppOpen : FeatureInterface {

    /**
     * Set to frequencyGap + 1 when an ad is shown and decremented on each resume while the feature
     * is enabled; any positive value blocks with "frequency_gap".
     */
    private var frequencyGapCount: Int = 0

    /**
     * Becomes true only in updateEligibility and is cleared by a payer or no-ads failure in
     * canShowAppOpen, so once cleared it stays false for this instance.
     */
    private var isFeatureEnabled: Boolean = false
    /**
     * Reset to true at the start of each canShowAppOpen call; any recorded blocking reason sets it
     * false.
     */
    private var shouldShowAppOpenAd: Boolean = false
    /**
     * Holds the highest-priority blocking reason from the current canShowAppOpen call, with its
     * value in the next field.
     */
    private var doNotShowReason: String = ""
    private var doNotShowReasonValue: String = ""
    private val surfacingAppOpenRuntime = SurfacingAppOpenRuntime()

    /**
     * Users with no-ads status skip everything, so isFeatureEnabled stays false and no tracking
     * flag is sampled for them.
     */
    override suspend fun initialize() {
        if (!(AdmonMediation.instance.featureController.historicalClient.userNoAdsStatus)) {

            // The runtime must load first because every eligibility check reads its fields; an
            // invalid runtime leaves the feature disabled.
            val isRuntimeInvalid = !loadRuntime()
            if (isRuntimeInvalid) {
                return
            }
            updateEligibility()

            if (isFeatureEnabled) {
                // Restarting the daily soft-launch count here makes the min_session check in
                // canShowAppOpen count from zero each day.
                if (AdmonMediation.instance.applicationData.firstSessionOfTheDay) {
                    AdmonMediation.instance.applicationData.totalSoftLaunchInADay = 0
                }
                updateTrackingFlags()
            }
        }
    }

    private fun updateTrackingFlags() {

        val currentSamplingRate = surfacingAppOpenRuntime.trackingSamplingRate

        // Resampling happens only when the flag was never set (-1) or the sampling rate changed.
        // Otherwise the earlier sampling result is kept across sessions.
        val shouldUpdate = !(
                AdmonMediation.instance.mediation.mediationData.appOpenTrackingFlag != -1
                        && (currentSamplingRate == AdmonMediation.instance.mediation.mediationData.appOpenTrackingFraction)
                )

        if (shouldUpdate) {
            AdmonMediation.instance.mediation.mediationData.appOpenTrackingFraction = currentSamplingRate

            // rand takes one of 101 values from 0.00 to 1.00 in steps of 0.01. With a rate of
            // 0.25, 26 of them pass rand <= rate; a rate of 0 always gives false.
            val rand = (0 .. 100).random().toDouble() / 100

            val currentFlag = currentSamplingRate > 0 && rand <= currentSamplingRate

            Logger.d(
                "Mediation: Max: Feature:",
                "AppOpen: updateEligibilityForTracking: updated flag - $currentFlag"
            )
            // compareTo(false) yields 1 for true and 0 for false, so a stored flag of 1 means
            // events are tracked.
            AdmonMediation.instance.mediation.mediationData.appOpenTrackingFlag = currentFlag.compareTo(false)
        }
    }

    /**
     * Variant 1 uses var1 and variant 2 uses var2, each only when its string passes isValidString.
     * Any other variant, a blank string or a thrown exception yields false.
     */
    override fun loadRuntime(): Boolean {

        return try {
            val runtime1 = AdmonMediation.instance.admonConfig.getRuntime("admon_appopen_var1").orEmpty()
            val runtime2 = AdmonMediation.instance.admonConfig.getRuntime("admon_appopen_var2").orEmpty()

            val variant = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_appopen")
            val isValidRuntime: Boolean
            var runtime = ""
            if (variant == 1 && MediationUtil.isValidString(runtime1)) {
                isValidRuntime = surfacingAppOpenRuntime.loadRuntime(runtime1)
                runtime = runtime1
            } else if (variant == 2 && MediationUtil.isValidString(runtime2)) {
                isValidRuntime = surfacingAppOpenRuntime.loadRuntime(runtime2)
                runtime = runtime2
            } else {
                isValidRuntime = false
            }

            // runtime stays empty when no variant string was accepted, and the health report
            // records that case.
            FeatureHealth.checkRuntime("AppOpen", isValidRuntime, runtime, surfacingAppOpenRuntime.toString())

            isValidRuntime
        }
        catch (e: Exception) {

            Logger.e(
                "Mediation: Max: Feature:",
                "AppOpen: Could not get runtime or experiment for app open ads",
                e
            )
            false
        }
    }

    /**
     * All four checks run even after one fails, so reasons accumulate joined by "@". For example,
     * launchSwitch 0 plus a failed payer check gives the reason "launch_switch@payer_flag@" and
     * the value "0@<payerStatus>@". These local builders shadow the fields of the same name.
     */
    override suspend fun updateEligibility() {

        Logger.d("Mediation: Max: Feature:", "AppOpen: updateEligibility")
        var isEligible = true

        var doNotShowReason = StringBuilder()
        var doNotShowReasonValue = StringBuilder()

        // Only a launchSwitch of exactly 1 passes; any other value disables the feature.
        if (surfacingAppOpenRuntime.launchSwitch != 1) {
            isEligible = false
            doNotShowReason.append("launch_switch@")
            doNotShowReasonValue.append(surfacingAppOpenRuntime.launchSwitch.toString()).append("@")
        }
        if (!FeatureUtil.isUserCalendarDayEligible(surfacingAppOpenRuntime.minCohort)) {
            isEligible = false
            doNotShowReason.append("calendar_day@")
            doNotShowReasonValue.append(AdmonMediation.instance.applicationData.calendarDay).append("@")
        }
        if (!FeatureUtil.isUserPayerFlagEligible(surfacingAppOpenRuntime.payerFlag)) {
            isEligible = false
            doNotShowReason.append("payer_flag@")
            doNotShowReasonValue.append(AdmonMediation.instance.applicationData.payerStatus).append("@")
        }
        if (!FeatureUtil.isUserPuzzleNumEligible(surfacingAppOpenRuntime.minPuzzle)) {
            isEligible = false
            doNotShowReason.append("puzzle_num@")
            doNotShowReasonValue.append(AdmonMediation.instance.applicationData.puzzle).append("@")
        }

        FeatureHealth.checkEligibility("AppOpen", isEligible, doNotShowReason.toString(), doNotShowReasonValue.toString())

        // A failure leaves isFeatureEnabled as it was; this method never sets it false.
        if (!isEligible) {
            return
        }

        Logger.d("Mediation: Max: Feature:", "AppOpen: feature enabled")
        isFeatureEnabled = true
    }

    fun isAppOpenAdsEligibleInTheSession(): Boolean {
        return isFeatureEnabled
    }

    /**
     * The counter decrement and the soft-launch count only happen while the feature is enabled,
     * unlike appPause, which tracks regardless.
     */
    fun appResume() {
        if (isFeatureEnabled) {
            frequencyGapCount -= 1
            AdmonMediation.instance.applicationData.incrementTotalSoftLaunchInADay()
            if (AdmonMediation.instance.mediation.mediationData.appOpenTrackingFlag == 1) {
                var appPauseScreen = AdmonMediation.instance.mediation.mediationData.screenAfterAppPause
                val adFormat = "app_open"
                // A blank appPauseScreen is tracked as actual_minimize
                if (appPauseScreen.isEmpty()) {
                    appPauseScreen = "actual_minimize"
                }
                // Elapsed time since the last recorded pause, sent as the event value in the same
                // units as MediationUtil.currentTimestamp.
                val timeDiff = MediationUtil.currentTimestamp - AdmonMediation.instance.applicationData.appPauseTime
                AdmonMediation.instance.mediation.trackAd(adFormat, "app_resume", appPauseScreen, timeDiff.toString(), "", "")
            }
        }
    }

    fun appPause() {
        // Depends only on the sampled tracking flag, not on isFeatureEnabled.
        if (AdmonMediation.instance.mediation.mediationData.appOpenTrackingFlag == 1) {
            val adFormat = "app_open"
            var appPauseScreen = AdmonMediation.instance.mediation.mediationData.screenAfterAppPause
            // A blank appPauseScreen is tracked as actual_minimize
            if (appPauseScreen.isEmpty()) {
                appPauseScreen = "actual_minimize"
            }
            AdmonMediation.instance.mediation.trackAd(adFormat, "app_minimize", appPauseScreen, "", "", "")
        }
    }

    /**
     * Each call marks the ad as not showable, but it keeps only the reason with the smaller
     * priority number; ties go to the later reason. An unknown previous reason, such as the empty
     * one set at reset, is always replaced. An unknown current reason never replaces a known one.
     * For example, a reason mapped to 1 replaces one mapped to 3, but not the other way round.
     */
    private fun updateNoShowEligibilityReason(currDoNotShowReason: String, currReasonValue: String) {
        try {
            this.shouldShowAppOpenAd = false
            val currReasonPriority = TrackConstants.AD_APP_OPEN_TRACKING_PRIORITY[currDoNotShowReason]
            val prevReasonPriority = TrackConstants.AD_APP_OPEN_TRACKING_PRIORITY[doNotShowReason]

            if (prevReasonPriority == null || (currReasonPriority != null && currReasonPriority <= prevReasonPriority)) {
                this.doNotShowReason = currDoNotShowReason
                this.doNotShowReasonValue = currReasonValue
            }
        } catch (e: java.lang.Exception) {
            Logger.e(
                "Mediation: Max: Feature:",
                "AppOpen: exception while calculating tracking priority",
                e
            )
        }
    }

    /**
     * The fields are reset first so each call starts with no reason. Hard gates return false
     * without any trigger event; soft gates below only record a reason, and the final result is
     * tracked.
     */
    fun canShowAppOpen(): Boolean {
        shouldShowAppOpenAd = true
        doNotShowReason = ""
        doNotShowReasonValue = ""

        // Another fullscreen ad is on screen.
        val isAnyAdShowing =
            AdmonMediation.instance.applicationData.interstitialView
                    || AdmonMediation.instance.applicationData.rewardedVideoView
                    || AdmonMediation.instance.applicationData.appOpenView
        val canShowAppOpen = isFeatureEnabled && canShowAppOpenOnPauseScreen() && !isAnyAdShowing
        if (!canShowAppOpen) {
            return false
        }

        // A payer or no-ads failure here disables the feature for the rest of this instance's
        // life, not just this call.
        val eligibleByPayerFlag = FeatureUtil.isUserPayerFlagEligible(surfacingAppOpenRuntime.payerFlag)
                && !AdmonMediation.instance.featureController.historicalClient.userNoAdsStatus

        if (!eligibleByPayerFlag) {
            isFeatureEnabled = false
            return false
        }

        // A positive puzzle gap means not enough puzzles have been cleared since the last app open
        // ad.
        if (AdmonMediation.instance.mediation.mediationData.appOpenPuzzleGap > 0) {
            updateNoShowEligibilityReason(
                "puzzle_gap",
                AdmonMediation.instance.mediation.mediationData.appOpenPuzzleGap.toString()
            )
        }

        // timeLastAds holds the interstitial and rewarded video cooldowns
        val interstitialCooldownTime: Long = surfacingAppOpenRuntime.timeLastAds[0].toLong()
        val videoCooldownTime: Long = surfacingAppOpenRuntime.timeLastAds[1].toLong()

        val currentTime = MediationUtil.currentTimestamp

        val lastRVCloseTime: Long =
            AdmonMediation.instance.applicationData.lastRewardedVideoCloseTime
        val lastInterstitialCloseTime: Long =
            AdmonMediation.instance.applicationData.lastInterstitialCloseTime
        val longestCoolDownTime: Long
        // If the interstitial cooldown is 30 and the ad closed 10 ago, 20 remains and is recorded
        // as it_ad_cooldown 20; a remaining value of 0 records nothing.
        val timeSinceInterstitialClose = currentTime - lastInterstitialCloseTime
        var cooldownWaitTime: Long = 0
        if (timeSinceInterstitialClose <= interstitialCooldownTime) {

            longestCoolDownTime = interstitialCooldownTime - timeSinceInterstitialClose
            cooldownWaitTime = longestCoolDownTime
            if (longestCoolDownTime > 0) {
                updateNoShowEligibilityReason("it_ad_cooldown", longestCoolDownTime.toString())
            }
        }

        val timeSinceRewardedVideoClose = currentTime - lastRVCloseTime
        if (timeSinceRewardedVideoClose <= videoCooldownTime) {
            val timeLeft = videoCooldownTime - timeSinceRewardedVideoClose
            // The rewarded cooldown is recorded only if it outlasts the interstitial one. For
            // example, with 20 left on the interstitial and 35 on the rewarded ad, w2e_ad_cooldown
            // 35 is offered and becomes the wait to beat. The priority map still decides which
            // reason is kept.
            if (timeLeft > cooldownWaitTime) {
                updateNoShowEligibilityReason("w2e_ad_cooldown", timeLeft.toString())
                cooldownWaitTime = timeLeft
            }
        }

        val appPauseTime = AdmonMediation.instance.applicationData.appPauseTime
        val launchCooldownWaitTime = surfacingAppOpenRuntime.launchCoolDownTime
        val timeSinceLastPause = currentTime - appPauseTime
        if (timeSinceLastPause <= launchCooldownWaitTime) {
            val timeLeft = launchCooldownWaitTime - timeSinceLastPause
            // The launch cooldown is only recorded if it exceeds the longest ad cooldown found
            // above.
            if (timeLeft > cooldownWaitTime) {
                updateNoShowEligibilityReason("launch_cooldown_time", timeLeft.toString())
            }
        }

        // The session number plus soft launches today must exceed minSessionDay. For example, 1 +
        // 1 = 2 with minSessionDay 2 still blocks.
        val softLaunch = AdmonMediation.instance.applicationData.sessionNumOfTheDay + AdmonMediation.instance.applicationData.totalSoftLaunchInADay
        if (softLaunch <= surfacingAppOpenRuntime.minSessionDay) {
            updateNoShowEligibilityReason("min_session", softLaunch.toString())
        }

        if (frequencyGapCount > 0) {
            updateNoShowEligibilityReason("frequency_gap", frequencyGapCount.toString())
        }

        // A fail event carries the single winning reason and its value; a success event sends
        // empty ones.
        if (!shouldShowAppOpenAd) {
            AdmonMediation.instance.mediation.trackAd(
                "app_open",
                "app_open_trigger",
                AdmonMediation.instance.applicationData.screen + "@app_open",
                "fail",
                doNotShowReason,
                doNotShowReasonValue
            )
            return false
        } else {
            AdmonMediation.instance.mediation.trackAd(
                "app_open",
                "app_open_trigger",
                AdmonMediation.instance.applicationData.screen + "@app_open",
                "success",
                "",
                ""
            )
            return true
        }
    }

    /**
     * The pause screen must match an enabled screen string exactly, and an empty enabledScreens
     * list always blocks.
     */
    private fun canShowAppOpenOnPauseScreen(): Boolean {
        var appPauseScreen =
            AdmonMediation.instance.mediation.mediationData.screenAfterAppPause
        // A blank appPauseScreen is treated as actual_minimize
        if (appPauseScreen.isEmpty()) {
            appPauseScreen = "actual_minimize"
        }
        val enabledScreens = surfacingAppOpenRuntime.enabledScreens
        return enabledScreens.any { s -> s == appPauseScreen }
    }

    fun onPuzzleClear() {
        AdmonMediation.instance.mediation.mediationData.decAppOpenPuzzleGap()
    }

    /**
     * This arms both gaps after an ad is shown. With frequencyGap 2 the counter becomes 3, so the
     * counter only stops blocking after three resumes.
     */
    fun handleAppOpenAdShown() {
        this.frequencyGapCount = surfacingAppOpenRuntime.frequencyGap + 1
        AdmonMediation.instance.mediation.mediationData.appOpenPuzzleGap = surfacingAppOpenRuntime.puzzleGap
    }

    /**
     * True only when itCompareSwitch is exactly 1.
     */
    val appOpenITCompareSwitch: Boolean get() {
        return surfacingAppOpenRuntime.itCompareSwitch == 1
    }

    /**
     * True only when appOpenBackfillSwitch is exactly 1.
     */
    fun canShowITOrVIAsAppOpen(): Boolean {
        return surfacingAppOpenRuntime.appOpenBackfillSwitch == 1
    }

    val appOpenITMultiplier: Double get() {
        return surfacingAppOpenRuntime.itCompareMultiplier
    }
}

/*
 * Writes a readable integration report to the debug log and warns when callbacks are missing.
 * checkConfigIntegrationStatus reads one config object from AdmonMediation and goes through it in
 * fixed sections: session values first, then mediation ad-type switches, then one block per
 * feature with its switch and any related values. Boolean switches pass through
 * logIntegrationStatus, which turns them into INTEGRATED or NOT INTEGRATED lines, and some entries
 * appear only when MediationUtil.isAndroid() is true. checkListenerIntegrationStatus checks three
 * listener fields for null on its own. Nothing here sends tracking events or changes config, and
 * all output goes through Logger.
 */
package `in`.mellavo.admon.health

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.util.Arrays

/**
 * Used to report the initial integration status of the SDK configuration
 */
object IntegrationValidator {

    /**
     * Used to report the initial integration status of the SDK configuration
     */
    fun checkConfigIntegrationStatus() {
        // Every report line uses an empty tag, so the section rules, headers and values differ
        // only by their message text.
        Logger.d("", "------------------------------------------------")
        Logger.d("", "---------- Ads SDK Integration Status ----------")
        Logger.d("", "------------------------------------------------")

        // The config is fetched once here and reused for every read below, so the whole report
        // comes from the same object reference.
        val admonConfig = AdmonMediation.instance.getAdmonConfig()

        Logger.d("", "---------------- Session Config ----------------")
        Logger.d("", "------------------------------------------------")
        // Values are joined onto the label with String plus, so a null value prints as the text
        // "null" rather than being skipped.
        Logger.d("", "    Test Mode -> " + admonConfig.testMode())
        Logger.d("", "    Has Consent -> " + admonConfig.hasConsent())
        Logger.d("", "    Game Id -> " + admonConfig.gameId())
        Logger.d("", "    Sync Id -> " + admonConfig.syncId())
        Logger.d("", "    Tracking Id -> " + admonConfig.trackingId())
        Logger.d("", "    User Hash Params -> " + admonConfig.userHashParams())
        Logger.d("", "    Install TimeStamp -> " + admonConfig.installTimestamp())
        Logger.d("", "    Purchase TimeStamp -> " + admonConfig.purchaseTimestamp())
        Logger.d("", "    Subscriber Status -> " + admonConfig.isSubscriber())
        Logger.d("", "    Total IAP Amount -> " + admonConfig.totalIAPAmount())
        Logger.d("", "    Wallet Balance -> " + admonConfig.walletBalance())
        Logger.d("", "    No Ads Status -> " + admonConfig.isUserNoAdsBuyer())
        // On platforms other than Android the Amazon Build line is left out entirely, with no
        // placeholder line.
        if (MediationUtil.isAndroid()) {
            Logger.d("", "    Amazon Build -> " + admonConfig.amazonBuild())
        }
        Logger.d("", "------------------------------------------------")

        Logger.d("", "------------- Mediation Integration ------------")
        Logger.d("", "------------------------------------------------")

        // Mediation Banner
        logIntegrationStatus("Mediation Banner", admonConfig.mediationBannerEnabled())

        // Mediation Interstitial
        logIntegrationStatus("Mediation Interstitial", admonConfig.mediationInterstitialEnabled())

        // Mediation RewardedVideo
        logIntegrationStatus("Mediation RewardedVideo", admonConfig.mediationRewardedVideoEnabled())

        //Mediation AppOpen is enabled
        logIntegrationStatus("Mediation AppOpen", admonConfig.mediationAppOpenEnabled())

        //Mediation Banner placement at top
        logIntegrationStatus("Banner Placement on Top", admonConfig.mediationBannerPlacementAtTop())


        Logger.d("", "------------------------------------------------")
        Logger.d("", "-------------- Feature Integration -------------")
        Logger.d("", "------------------------------------------------")


        //Ad Surfacing Banner Feature
        Logger.d("", "Ad Surfacing Banner Feature")
        // Every feature block prints the feature name without indent and then an indented line
        // with the same "Feature Switch" label. Only the name line above tells the features apart
        // in the log.
        logIntegrationStatus("Feature Switch", admonConfig.featureAdSurfacingBannerEnabled())

        //Ad Surfacing Interstitial Feature
        Logger.d("", "Ad Surfacing Interstitial Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureAdSurfacingInterstitialEnabled())

        //Ad Surfacing Video Feature
        Logger.d("", "Ad Surfacing Video Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureAdSurfacingVideoEnabled())

        //App Open ads Feature
        Logger.d("", "App Open Ads Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureAppOpenEnabled())


        //Audio Ad Feature
        Logger.d("", "Audio Ads Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureAudioAdsEnabled())
        // The Application Id and EvtaVio UI Config lines appear only on Android. The trigger,
        // continue and discontinue screen lines below are logged on every platform.
        if (MediationUtil.isAndroid()) {
            Logger.d("", "    Application Id -> " + admonConfig.applicationId())
            Logger.d("", "    EvtaVio UI Config -> " + admonConfig.getEvtaVioUIConfig(-1))
        }
        val audioTriggerScreens = admonConfig.audioTriggerScreens
        // Arrays.toString prints contents such as "[a, b]" and prints "null" for a null array, so
        // a missing list reads differently from an empty one, "[]".
        Logger.d("", "    Audio Trigger Screens -> " + Arrays.toString(audioTriggerScreens))
        val audioContinueScreens = admonConfig.audioContinueScreens
        Logger.d("", "    Audio Continue Screens -> " + Arrays.toString(audioContinueScreens))
        val audioDiscontinuePopups = admonConfig.audioDiscontinuePopups
        Logger.d("", "    Audio Discontinue Popups -> " + Arrays.toString(audioDiscontinuePopups))

        //Confirmed click Feature
        Logger.d("", "Confirmed Click Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureConfirmedClickEnabled())

        //DT Build Feature
        if (MediationUtil.isAndroid()) {
            // Unlike the audio block, where only some lines depend on the platform, the whole DT
            // Build block, header included, is printed only on Android.
            Logger.d("", "DT Build Feature")
            logIntegrationStatus("Feature Switch", admonConfig.featureDTBuildEnabled())
            Logger.d("", "    DT Build -> " + admonConfig.dtBuild())
            Logger.d("", "    DT Build Number -> " + admonConfig.dtBuildNumber())
        }

        //EarlyCohort Feature
        Logger.d("", "Early Cohort Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureEarlyCohortEnabled())

        //Force Close Feature
        if (MediationUtil.isAndroid()) {
            Logger.d("", "Force Close Feature")
            logIntegrationStatus("Feature Switch", admonConfig.featureForceClose())
        }

        //IT Caching V3 Feature
        Logger.d("", "IT Caching V3 Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureITCachingV3Enabled())
        // The country code is read and printed again under the Limited AdTypes block below, so the
        // same value shows up twice in the report.
        Logger.d("", "    Country Code -> " + admonConfig.countryCode())

        //Limited AdTypes Init Feature
        Logger.d("", "Limited AdTypes Init Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureLimitedAdTypesInit())
        Logger.d("", "    Country Code -> " + admonConfig.countryCode())

        //Memory Tracking Feature
        Logger.d("", "Memory Tracking Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureMemoryTrackingEnabled())

        //Multiple Banner Caching Feature
        Logger.d("", "Multiple Banner Caching Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureMultipleBannerCachingEnabled())

        //Mutli-Mediation Feature
        Logger.d("", "Multi-Mediation Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureMultiMediationEnabled())

        //Price Ceiling Banner Feature
        Logger.d("", "Price Ceiling Banner Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featurePriceCeilingBannerEnabled())

        //PostBid Feature
        Logger.d("", "PostBid Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featurePostBidEnabled())

        //Reduced Rewarded Video Feature
        Logger.d("", "Reduced Rewarded Video Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureReducedRewardedVideoEnabled())

        //RV After Reward Feature
        Logger.d("", "RV After Reward Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureRVAfterReward())

        //RV Caching Feature
        Logger.d("", "RV Caching Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureRVCachingEnabled())

        //RV Cool Down Payers Feature
        Logger.d("", "RV Payer CoolDown Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureRVCoolDownPayersEnabled())
        // videoLimit is read as a property, unlike the method calls used for the other values.
        Logger.d("", "    Video Limit -> " + admonConfig.videoLimit)

        //Selective Init Feature
        Logger.d("", "Selective Init Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureSelectiveInitEnabled())

        //Sound Tracking Feature
        Logger.d("", "Sound Tracking Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureSoundTracking())

        //UID Feature
        Logger.d("", "UID Feature")
        logIntegrationStatus("Feature Switch", admonConfig.featureUIDIntegration())
        Logger.d("", "    User Email -> " + admonConfig.userEmail())
        // This closing rule ends the report; a caller that logs right after gets its lines below a
        // complete block.
        Logger.d("", "------------------------------------------------")
    }

    /**
     * Turns a switch into one of two fixed words, indented four spaces to line up with the value
     * lines. For example, ("Mediation Banner", true) prints "    Mediation Banner -> INTEGRATED".
     */
    private fun logIntegrationStatus(entity: String, integrationStatus: Boolean) {
        if (integrationStatus) Logger.d("", "    $entity -> INTEGRATED")
        else Logger.d("", "    $entity -> NOT INTEGRATED")
    }

    /**
     * Each of the three listener fields is checked on its own, so a call logs between zero and
     * three warnings. It uses Logger.w with tag "AdmonMediation:" and does not throw or stop setup
     * when a listener is null.
     */
    fun checkListenerIntegrationStatus() {
        if (AdmonMediation.instance.mediationListeners == null) {
            Logger.w("AdmonMediation:", "Mediation Callbacks not set - Use setCallbacks if required")
        }
        if (AdmonMediation.instance.featureListeners == null) {
            Logger.w("AdmonMediation:", "Feature Callbacks not set - Use setCallbacks if required")
        }
        if (AdmonMediation.instance.audioMediationListeners == null) {
            Logger.w("AdmonMediation:", "Audio Mediation Callbacks not set - Use setCallbacks if required")
        }
    }
}

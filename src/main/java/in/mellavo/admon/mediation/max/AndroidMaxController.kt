/*
 * Bridges the AppLovin MAX SDK to the mediation layer through a singleton. It configures and
 * initializes the SDK against the activity held in AdmonMediationSettings, and it sets and reads
 * the privacy consent flags. It also receives the SDK's ad callbacks. Callbacks that carry a MaxAd
 * are turned into a MaxAdInfo by createMaxAdInfo and handed to the maxController of
 * AdmonMediation's singleMediationDecisionMaker. Load failures and request starts pass the ad unit
 * ID instead. Both that decision maker and its controller must exist before initialization
 * completes or any ad event arrives, because every forward dereferences them with !!.
 */
package `in`.mellavo.admon.mediation.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRequestListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.MediationUtil

/**
 * A single object serves as the listener for banner, full-screen, rewarded, revenue, review and
 * request events, so one instance can be registered with every MAX ad format.
 */
object AndroidMaxController: MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener,
    MaxAdRevenueListener, MaxAdReviewListener, MaxAdRequestListener {

    private lateinit var maxKey: String

    init {
        // The app key is read once, when the object is first accessed, so it is set before
        // initialize can use it.
        maxKey = GameSpecificUtil.maxAppKey()
    }

    /**
     * The activity must be set beforehand, since it is dereferenced with !!. Verbose logging and
     * the creative debugger both follow the config's test mode.
     */
    fun initialize(sessionAdUnitIds: List<String>?) {
        // Set whether sdk should be in verbose mode.
        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).settings.isVerboseLogging = AdmonMediation.instance.getAdmonConfig().testMode()

        // Set whether creative debugger should be shown.
        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).settings.setCreativeDebuggerEnabled(AdmonMediation.instance.getAdmonConfig().testMode())

        // A non-empty list is passed to setAdUnitIds. A null or empty list builds the same
        // configuration without ad unit IDs.
        val initConfig = if(!sessionAdUnitIds.isNullOrEmpty()) {
            AppLovinSdkInitializationConfiguration.builder(maxKey, AdmonMediationSettings.instance.activity!!)
                .setMediationProvider("max")
                .setAdUnitIds(sessionAdUnitIds)
                .build()

        } else {
            AppLovinSdkInitializationConfiguration.builder(maxKey, AdmonMediationSettings.instance.activity!!)
                .setMediationProvider("max")
                .build()
        }
        // Initialization completes asynchronously. Only then is the controller notified, so ad
        // loading that waits on onInitialized does not start early.
        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity!!).initialize(initConfig) {
            AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onInitialized()
        }
    }

    /**
     * Consent and the do-not-sell flag are always set as a pair in opposite states: granting gives
     * consent true and do-not-sell false, and revokeConsent does the reverse.
     */
    fun grantConsent() {
        AppLovinPrivacySettings.setHasUserConsent(true, AdmonMediationSettings.instance.activity)
        AppLovinPrivacySettings.setDoNotSell(false, AdmonMediationSettings.instance.activity)
    }

    fun revokeConsent() {
        AppLovinPrivacySettings.setHasUserConsent(false, AdmonMediationSettings.instance.activity)
        AppLovinPrivacySettings.setDoNotSell(true, AdmonMediationSettings.instance.activity)
    }

    fun hasUserConsent(): Boolean {
        return AppLovinPrivacySettings.hasUserConsent(AdmonMediationSettings.instance.activity)
    }

    fun isDoNotSell(): Boolean {
        return AppLovinPrivacySettings.isDoNotSell(AdmonMediationSettings.instance.activity)
    }

    /**
     * Writes syncId only while the SDK's current identifier fails MediationUtil.isValidString.
     * Once a valid ID has been set, later calls leave it unchanged.
     */
    fun updateUserIdentifier(syncId: String) {
        if(!MediationUtil.isValidString(
                AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity).settings.userIdentifier
        )) {
            AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity).settings.userIdentifier = syncId
        }
    }

    fun showMediationDebugger() {
        AppLovinSdk.getInstance(AdmonMediationSettings.instance.activity).showMediationDebugger()
    }

    /**
     * Placement example: if MAX reports a null or empty placement for unit "X", the configured
     * name of the ad unit with that ID is used. If no such unit is known, placement becomes "". A
     * null networkPlacement likewise becomes "".
     */
    private fun createMaxAdInfo(maxAd: MaxAd): MaxAdInfo {
        // Fall back to the ad unit's configured name when MAX reports no placement.
        val placement = if(maxAd.placement.isNullOrEmpty()) {
            AdmonMediation.instance.mediation.getAdUnitForAdUnitId(maxAd.adUnitId)?.name ?: ""
        } else {
            maxAd.placement
        }

        return MaxAdInfo(
            formatLabel = maxAd.format.label,
            adUnitId = maxAd.adUnitId,
            networkName = maxAd.networkName,
            networkPlacement = maxAd.networkPlacement ?: "",
            placement = placement,
            waterfallName = maxAd.waterfall?.name,
            encryptedCpm = maxAd.getAdValue("encrypted_cpm"),
            adReviewCreativeId = maxAd.adReviewCreativeId,
            revenue = maxAd.revenue
        )
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdLoaded(createMaxAdInfo(maxAd))
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdDisplayed(createMaxAdInfo(maxAd))
    }

    override fun onAdHidden(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdHidden(createMaxAdInfo(maxAd))
    }

    override fun onAdClicked(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdClicked(createMaxAdInfo(maxAd))
    }

    /**
     * A load failure has no MaxAd, so the ad unit ID, the error message and the possibly null
     * waterfall name are forwarded instead.
     */
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdLoadFailed(adUnitId, error.message, error.waterfall?.name)
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdDisplayFailed(createMaxAdInfo(maxAd), error.message)
    }

    /**
     * The MaxReward argument is not forwarded, only the ad's info.
     */
    override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onUserRewarded(createMaxAdInfo(maxAd))
    }

    override fun onAdExpanded(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdExpanded(createMaxAdInfo(maxAd))
    }

    override fun onAdCollapsed(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdCollapsed(createMaxAdInfo(maxAd))
    }

    override fun onAdRevenuePaid(maxAd: MaxAd) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdRevenuePaid(createMaxAdInfo(maxAd))
    }

    override fun onCreativeIdGenerated(creativeId: String, maxAd: MaxAd) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onCreativeIdGenerated(creativeId, createMaxAdInfo(maxAd))
    }

    /**
     * Only the ad unit ID is available when a request starts.
     */
    override fun onAdRequestStarted(adUnitId: String) {
        AdmonMediation.instance.mediation.singleMediationDecisionMaker!!.maxController!!.onAdRequestStarted(adUnitId)
    }
}

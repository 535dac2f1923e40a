/*
 * Routes the app's ad, consent, lifecycle and tracking calls to one of two back ends: a
 * multi-mediation decision maker or a single-mediation decision maker. The choice is made once, on
 * the first call to getIsMultiMediationEnabled, which also creates the chosen maker. Every routing
 * method calls it first, so the maker exists before it is dereferenced with !!. The ad, consent
 * and debugger methods return early, with false or nothing, until AdmonMediation reports it is
 * initialized. consentStatus is kept here and pushed to the decision maker, custom adapters and
 * feature platform. The track methods forward to TrackingManager with a fixed event name.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.data.MediationData
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.mediation.SingleMediationDecisionMaker
import `in`.mellavo.admon.mediation.config.ConfigDownloadManager
import `in`.mellavo.admon.mediation.config.MediationConfig
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.multiMediation.MultiMediationEligibility
import `in`.mellavo.admon.multiMediation.abInfra.AbJsonDownloader
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import `in`.mellavo.admon.util.tracking.TrackingManager

class Mediation {

    /**
     * Only one of these two makers is assigned by getIsMultiMediationEnabled, depending on the
     * eligibility result; the other stays null, so the !! calls below depend on that branch
     * choice.
     */
    var multiMediationDecisionMaker: MultiMediationDecisionMaker? = null
    var singleMediationDecisionMaker: SingleMediationDecisionMaker?=null
    /**
     * Created eagerly, but initialize only sets it up on the multi path when the post-bid feature
     * is on.
     */
    var postBidAds: PostBidAds = PostBidAds()

    val mediationConfig: MediationConfig = MediationConfig()
    val mediationData: MediationData = MediationData()
    internal fun getMediationData() = mediationData
    internal fun getSingleMediationDecisionMaker() = singleMediationDecisionMaker

    /**
     * False between onAppPause and onAppResume.
     */
    var onAppActivity: Boolean = true

    /**
     * Set by initialize, grantConsent and revokeConsent, and read by getConsentStatus.
     */
    internal var consentStatus = false
    /**
     * Latch that makes the eligibility check run once; its result is cached in
     * isMultiMediationEnabled and is not re-evaluated later, even if the feature flags change.
     */
    private var isMultiMediationEligibilityChecked = false
    internal var isMultiMediationEnabled = false


    suspend fun initialize(hasConsent: Boolean) {
        Logger.d("Mediation:","initialize")

        // Calling this first creates singleMediationDecisionMaker on the single path, so the !!
        // dereferences below find an instance.
        if (!getIsMultiMediationEnabled()) {
            mediationData.initialize()
            val configDownloadManager = ConfigDownloadManager()
            // The config manager is initialized before its values are copied into mediationConfig;
            // updateConfig reads from this local manager, which is then discarded.
            configDownloadManager.initialize()

            mediationConfig.updateConfig(configDownloadManager)

            // Features must be set up before the next line, because the session config is read
            // from maxController's feature controller; if maxController is null, null is passed
            // on.
            singleMediationDecisionMaker!!.initializeMediationFeatures()
            mediationConfig.updateSessionConfig(singleMediationDecisionMaker!!.maxController?.getFeatureControllerInstance())

            singleMediationDecisionMaker!!.initializeMediation(hasConsent)

            // On this path the maker already received hasConsent as an argument, so the field is
            // set only afterwards, unlike the multi path below.
            consentStatus = hasConsent
        }else{
            // Ad unit data for the A/B setup is fetched before the multi decision maker is
            // initialized.
            AbJsonDownloader.downloadAndSaveAdUnitJson()

            // Set before the decision maker starts MAX and AdMob, which read it.
            consentStatus = hasConsent
            multiMediationDecisionMaker!!.initialize()
            // Post-bid is set up only when its feature flag is on and a multi decision maker
            // exists; it receives that maker and the historical client.
            if(AdmonMediation.getInstance().admonConfig.featurePostBidEnabled() &&
                AdmonMediation.getInstance().mediation.getIsMultiMediationEnabled() &&
                AdmonMediation.getInstance().mediation.multiMediationDecisionMaker!=null){

                AdmonMediation.getInstance().mediation.postBidAds.initialize(AdmonMediation.getInstance().mediation.multiMediationDecisionMaker!!, AdmonMediation.getInstance().featureController.getHistoricalClient())

            }
        }
    }

    /**
     * The first call requires two checks to pass: the multi-mediation feature flag and
     * MultiMediationEligibility. For example, if the flag is on but eligibility fails, the result
     * is false, a SingleMediationDecisionMaker is created, and every later call returns false
     * without checking again.
     */
    fun getIsMultiMediationEnabled(): Boolean {
        if (!isMultiMediationEligibilityChecked) {
            if (AdmonMediation.getInstance().admonConfig.featureMultiMediationEnabled()) {
                val multiMediationEligibility = MultiMediationEligibility.getInstance()
                if (multiMediationEligibility.checkIsMultiMediationEnabled()) {
                    isMultiMediationEnabled = true
                }
            }
            isMultiMediationEligibilityChecked = true

            if (isMultiMediationEnabled) {
                multiMediationDecisionMaker = MultiMediationDecisionMaker.getInstance()
                // Unified tracking is started only if the historical client is already
                // initialized; otherwise this step is skipped, and the latch means it is not
                // retried here.
                if(AdmonMediation.getInstance().featureController.historicalClient.isInitialized) {
                    AdmonMediation.getInstance().featureController.getUnifiedTracking().initialize(AdmonMediation.getInstance().featureController.getHistoricalClient(),)
                }
            } else {
                singleMediationDecisionMaker = SingleMediationDecisionMaker()
            }
        }
        return isMultiMediationEnabled
    }

    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        return if(getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.getAdUnitForAdUnitId(adUnitId)
        } else {
            singleMediationDecisionMaker!!.getAdUnitForAdUnitId(adUnitId)
        }
    }
    fun getAdUnitForName(name: String): AdUnit? {
        return if(getIsMultiMediationEnabled()) {
            multiMediationDecisionMaker!!.getAdUnitForAdUnitName(name)
        } else {
            singleMediationDecisionMaker!!.getAdUnitForName(name)
        }
    }

    fun updateNameToAdUnitMap(adUnit: AdUnit){
        if(getIsMultiMediationEnabled()) {
            // The multi maker keys its map by mediation ad type and name, while the single maker
            // takes the whole unit.
            multiMediationDecisionMaker!!.updateNameToAdUnitMap(adUnit.mediationAdType, adUnit.name, adUnit)
        } else {
            singleMediationDecisionMaker!!.updateNameToAdUnitMap(adUnit)
        }
    }

    fun updateUserIdentifier(userId: String) {
        if(!AdmonMediation.getInstance().isInitialized) return

        Logger.d("Mediation:","updateUserIdentifier")

        // The user id is passed on only on the single path; on the multi path this call does
        // nothing after logging.
        if(!getIsMultiMediationEnabled()) {
            singleMediationDecisionMaker!!.updateUserIdentifier(userId)
        }
    }

    fun grantConsent() {
        if(!AdmonMediation.getInstance().isInitialized) return

        Logger.d("Mediation:","grantConsent")

        // The flag is set before forwarding so that the custom adapters and feature platform below
        // receive the updated value.
        consentStatus = true
        if(getIsMultiMediationEnabled()){
            multiMediationDecisionMaker!!.grantConsent(true)
        }else {
            singleMediationDecisionMaker!!.grantConsent()

        }
        
        CustomAdapterController.getInstance().updateConsentStatus(consentStatus)
        
        AdmonMediation.getInstance().featureController.featurePlatform.setConsentStatus(consentStatus)
    }

    fun revokeConsent() {
        if(!AdmonMediation.getInstance().isInitialized) return

        Logger.d("Mediation:","revokeConsent")

        // Mirrors grantConsent with false; the multi maker is again called with true as its
        // argument.
        consentStatus = false
        if(getIsMultiMediationEnabled()){
            multiMediationDecisionMaker!!.revokeConsent(true)
        }else {
            singleMediationDecisionMaker!!.revokeConsent()

        }

        CustomAdapterController.getInstance().updateConsentStatus(consentStatus)
        
        AdmonMediation.getInstance().featureController.featurePlatform.setConsentStatus(consentStatus)
    }

    fun getConsentStatus(): Boolean {
        // Before initialization this reports false, even if initialize already stored a consent
        // value.
        if(!AdmonMediation.getInstance().isInitialized) return false

        Logger.d("Mediation:","getConsentStatus - $consentStatus")

        return consentStatus
    }

    fun showBanner(): Boolean {
        if(!AdmonMediation.getInstance().isInitialized) return false

        Logger.d("Mediation:","showBanner")

        if(getIsMultiMediationEnabled()){
            // 2 = banner ad type
            return multiMediationDecisionMaker!!.showAnyAdAvailable(2)
        }else {
            return singleMediationDecisionMaker!!.showBanner()
        }

    }

    fun hideBanner(): Boolean {
        if(!AdmonMediation.getInstance().isInitialized) return false

        Logger.d("Mediation:","hideBanner")

        if(getIsMultiMediationEnabled()){
            // On the multi path, hiding goes straight to the banner controller instead of going
            // through the ad-type dispatch used for showing.
            return multiMediationDecisionMaker!!.bannerController.hideBanner(true)
        }else {
            return singleMediationDecisionMaker!!.hideBanner()
        }

    }

    fun isInterstitialAvailable(isUserTriggered: Boolean): Boolean {
        if(!AdmonMediation.getInstance().isInitialized) return false

        Logger.d("Mediation:","isInterstitialAvailable")

        // isUserTriggered reaches only the multi maker; the single path ignores it.
        if(getIsMultiMediationEnabled()){
            // 1 = interstitial ad type
            return multiMediationDecisionMaker!!.isAnyAdAvailable(1, isUserTriggered)
        }else {
            return singleMediationDecisionMaker!!.isInterstitialAvailable()
        }

    }

    fun showInterstitial(): Boolean {
        if(!AdmonMediation.getInstance().isInitialized) return false

        Logger.d("Mediation:", "showInterstitial")

        if(getIsMultiMediationEnabled()) {
            return multiMediationDecisionMaker!!.showAnyAdAvailable(1)
        } else {
            return singleMediationDecisionMaker!!.showInterstitial()
        }
    }

    fun isMidPuzzleAdAvailable(isUserTriggered: Boolean) : Boolean {
        // Unlike the other ad methods, this one logs before checking initialization, so calls made
        // too early still leave a log entry.
        Logger.d("Mediation:", "MidPuzzleAds: isMidPuzzleAdAvailable called with isUserTriggered: $isUserTriggered")

        if(!AdmonMediation.getInstance().isInitialized) {
            Logger.d("Mediation:", "MidPuzzleAds: AdmonMediation not initialized")
            return false
        }

        if(getIsMultiMediationEnabled()){
            Logger.d("Mediation:", "MidPuzzleAds: using multiMediationDecisionMaker flow")
            // 5 = mid-puzzle ad type
            return multiMediationDecisionMaker!!.isAnyAdAvailable(5, isUserTriggered)
        }else {
            Logger.d("Mediation:", "MidPuzzleAds: using singleMediationDecisionMaker flow")
            return singleMediationDecisionMaker!!.isMidPuzzleAdAvailable()
        }
    }

    fun showMidPuzzleAds() : Boolean {
        Logger.d("Mediation:", "MidPuzzleAds: showMidPuzzleAds called")

        if (!AdmonMediation.getInstance().isInitialized) {
            Logger.d("Mediation:", "MidPuzzleAds: AdmonMediation not initialized")
            return false
        }

        if (getIsMultiMediationEnabled()) {
            Logger.d("Mediation:", "MidPuzzleAds: using multiMediationDecisionMaker flow")
            return multiMediationDecisionMaker!!.showAnyAdAvailable(
                5
            )
        } else {
            Logger.d("Mediation:", "MidPuzzleAds: using singleMediationDecisionMaker flow")
            return singleMediationDecisionMaker!!.showMidPuzzleAd()

        }
    }

    fun isRewardedVideoAvailable(isUserTriggered: Boolean): Boolean {
        if(!AdmonMediation.getInstance().isInitialized) return false

        Logger.d("Mediation:","isRewardedVideoAvailable")

        if(getIsMultiMediationEnabled()){
            // 3 = rewarded video ad type
            return multiMediationDecisionMaker!!.isAnyAdAvailable(3, isUserTriggered)
        }else {
            return singleMediationDecisionMaker!!.isRewardedVideoAvailable()
        }

    }

    fun showRewardedVideo(): Boolean {
        if(!AdmonMediation.getInstance().isInitialized) return false

        Logger.d("Mediation:", "showRewardedVideo")

        val showRV = if(getIsMultiMediationEnabled())
            multiMediationDecisionMaker!!.showAnyAdAvailable(3)
        else
            singleMediationDecisionMaker!!.showRewardedVideo()

        // Both counters increase only when an ad was actually shown; a false result leaves the cap
        // and session counts unchanged.
        if (showRV) {
            //tracking RV related metrics
            AdmonMediation.getInstance().applicationData.incrementCapRVCount()
            AdmonMediation.getInstance().applicationData.incrementSessionRVWatched()
        }
        return showRV
    }

    fun showMediationDebugger() {
        if(!AdmonMediation.getInstance().isInitialized) return

        Logger.d("Mediation:","showMediationDebugger")

        if(getIsMultiMediationEnabled()) {
            // The multi maker takes an argument for the debugger, with 1 passed here; the single
            // maker takes none.
            multiMediationDecisionMaker!!.showMediationDebugger(1)
        } else {
            singleMediationDecisionMaker!!.showMediationDebugger()
        }


    }

    /**
     * Passes all seven fields through unchanged; the other track methods fill the first field with
     * a fixed event name and take six.
     */
    fun track( event: String, category: String, subCategory: String, action: String, desc: String, credits: String, value: String) {
        TrackingManager.getInstance().track(event , category , subCategory , action , desc , credits , value )
    }

    fun trackConsent(p : String , c : String , o : String , f : String , g : String , s : String) {
        TrackingManager.getInstance().track("consent" , p , c , o , f , g , s )
    }

    fun trackConsentSdk(p : String , c : String , o : String , f : String , g : String , s : String) {
        TrackingManager.getInstance().track("consent_sdk" , p , c , o , f , g , s )
    }

    fun trackDebug(p : String , c : String , o : String , f : String , g : String , s : String) {
        TrackingManager.getInstance().track("debug" , p , c , o , f , g , s )
    }

    fun trackException(p : String , c : String , o : String , f : String , g : String , s : String) {
        TrackingManager.getInstance().track("exception" , p , c , o , f , g , s )
    }

    /**
     * Health events are dropped when health tracking is off; when it is on, they share the
     * ad_tracking_max event with trackAd, with health as the fixed second field.
     */
    fun trackHealth(c: String, o: String, f: String, g: String, s: String) {
        if (AdmonMediation.getInstance().isHealthTrackingEnabled) {
            TrackingManager.getInstance().track("ad_tracking_max" , "health" , c , o , f , g , s )
        }
    }

    fun trackId(p : String , c : String , o : String , f : String , g : String , s : String) {
        TrackingManager.getInstance().track( "ad_tracking_id" , p , c , o , f , g , s )
    }

    fun trackAd(adName : String , adAction : String , sess : String , timeSpent : String , showReason : String , sessionNum : String) {
        TrackingManager.getInstance().track( "ad_tracking_max" , adName , adAction , sess , timeSpent , showReason , sessionNum )
    }

    fun trackILRD(p : String , c : String , o : String , f : String , g : String , s : String) {
        TrackingManager.getInstance().track("max_ilrd", p, c, o, f, g, s)
    }
    
    /**
     * The second field comes from the ad unit's game placement through MediationUtil, and the
     * fourth is the current screen from applicationData, so the caller passes no value for it.
     */
    fun trackAdWithAdUnit(adUnit: AdUnit,       c : String , f : String , g : String , s : String) {
         
        
        TrackingManager.getInstance().track("ad_tracking_max",
            MediationUtil.getTrackAdType(adUnit.gamePlacement) , c , AdmonMediation.getInstance().applicationData.getScreen() , f , g , s )
    }

    /**
     * Same placement mapping as trackAdWithAdUnit, but the caller supplies the fourth field and
     * the event is ad_tracking_creative.
     */
    fun trackCreativeWithAdUnit(adUnit: AdUnit, c : String , o : String , f : String , g : String , s : String) {

        TrackingManager.getInstance().track("ad_tracking_creative",
            MediationUtil.getTrackAdType(adUnit.gamePlacement) , c , o , f , g , s )
    }

    fun onAppPause() {
        onAppActivity = false

        // Mediation data is saved before the pause is forwarded, so it is stored even if the
        // decision maker's pause handling fails.
        mediationData.saveData()

        if(getIsMultiMediationEnabled()){
            multiMediationDecisionMaker!!.onAppPause()
        }else{
            singleMediationDecisionMaker!!.onAppPause()
        }

        // Custom adapters are paused on both paths; onAppResume below resumes only the decision
        // maker.
        CustomAdapterController.getInstance().onAppPause()
    }

    fun onAppResume() {
        onAppActivity = true

        if(getIsMultiMediationEnabled()){
            multiMediationDecisionMaker!!.onAppResume()
        }else{
            singleMediationDecisionMaker!!.onAppResume()
        }
    }

    fun onPuzzleClear(){
        // Puzzle clears are forwarded only on the single path.
        if(!getIsMultiMediationEnabled()) {
            singleMediationDecisionMaker!!.onPuzzleClear()
        }
    }

    fun setScreenAfterAppPause(screen: String) {
        mediationData.setScreenAfterAppPause(screen)
    }
}

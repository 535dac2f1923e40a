/*
 * Defines the settings that a subclass must supply for the `in`.mellavo.admon code: game and user
 * identity, purchase and wallet figures, consent, runtime and experiment lookups, and exception
 * logging. The abstract members have no fallback, so a subclass must implement each of them. The
 * open members return fixed defaults. Most `feature*` toggles default to false, while the four
 * `mediation*Enabled` checks and `getGameStatusToShowAppOpen` default to true. The class holds no
 * state, and its members need no order of calls.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.audioMediation.audio.model.EvtaVioUiConfig

abstract class AdmonConfig {

    /**
     * The base returns an empty string, so a subclass that does not override this supplies no
     * country.
     */
    open fun countryCode(): String {
        return ""
    }

    /**
     * Abstract, like every member without a body, so each concrete subclass must return a value
     * here.
     */
    abstract fun gameId(): Int

    /*
    * amazon build identifier
    * only return true for amazon build
    * (false by default)
    * so please override it for amazon only build other then false
    * return{
    *   return true
    * }
    * */
    open fun amazonBuild(): Boolean {
        return false
    }

    open fun applicationId(): String {
        return ""
    }

    /**
     * The purchase timestamp, total IAP amount and wallet balance are all abstract, so a subclass
     * must supply a value even for a user who has never paid.
     */
    abstract fun purchaseTimestamp(): Long

    abstract fun totalIAPAmount(): Double

    /**
     * true if current user is subscribed user
     */
    abstract fun isSubscriber(): Boolean

    abstract fun walletBalance(): Int

    open fun testMode(): Boolean {
        return false
    }

    /**
     * Defaults to 0, paired with `dtBuild` defaulting to false.
     */
    open fun dtBuildNumber(): Int {
        return 0
    }

    open fun dtBuild(): Boolean {
        return false
    }

    /**
     * Takes a string key and returns a string; the base gives no fallback for unknown keys.
     */
    abstract fun getRuntime(key: String): String

    open fun getGameStatusToShowAppOpen(): Boolean {
        return true
    }

    /**
     * Returns an Int variant for a key; how missing keys are answered is left entirely to the
     * subclass.
     */
    abstract fun getExperimentVariant(key: String): Int

    abstract fun hasConsent(): Boolean

    /*
        * user execution Id - unique for every execution
    * */
    abstract fun syncId(): String

    /*
    * user tracking id. - unique for every device
    * */
    abstract fun trackingId(): String

    abstract fun userHashParams(): String


    open fun installSource(): String {
        return ""
    }

    open fun userEmail(): String {
        return ""
    }

    abstract fun installTimestamp(): Long

    open fun isUserNoAdsBuyer(): Boolean {
        return false
    }

    open fun canShowXPromoAds(): Boolean {
        return false
    }

    open fun bannerTopMargin(): Int {
        // The base returns -1 rather than 0, so a subclass that wants a real margin must override
        // this.
        return -1
    }

    open fun mediationAppOpenEnabled(): Boolean {
        // The app-open, interstitial, banner and rewarded-video mediation checks default to true,
        // unlike most toggles here.
        return true
    }

    open fun mediationInterstitialEnabled(): Boolean {
        return true
    }

    open fun mediationBannerEnabled(): Boolean {
        return true
    }

    open fun mediationBannerPlacementAtTop(): Boolean {
        return false
    }

    open fun mediationRewardedVideoEnabled(): Boolean {
        return true
    }

    open fun featureWordMasterWithAdsEnabled(): Boolean {
        return false
    }

    open fun featureRVCachingEnabled(): Boolean {
        return false
    }

    /**
     * A getter, not a stored field, so every read of this or the next two properties builds a
     * fresh zero-length array.
     */
    open val audioTriggerScreens: Array<String> get() {
        return Array(0) { "" }
    }

    open val audioContinueScreens: Array<String> get() {
        return Array(0) { "" }
    }

    open val audioDiscontinuePopups: Array<String> get() {
        return Array(0) { "" }
    }

    /**
     * Returns null for every `uiVariant` unless overridden, so callers must handle a missing
     * config.
     */
    open fun getEvtaVioUIConfig(uiVariant: Int): EvtaVioUiConfig? {
        return null
    }

    open fun featureAudioAdsEnabled(): Boolean {
        return false
    }

    open fun featurePriceCeilingBannerEnabled(): Boolean {
        return false
    }

    open fun featureITCachingV3Enabled(): Boolean {
        return false
    }

    open fun featureNoAdsPricingEnabled(): Boolean {
        return false
    }

    open fun featureCustomAdapterEnabled(): Boolean { return false }

    open fun featureDTBuildEnabled(): Boolean {
        return false
    }

    open fun featureForceClose(): Boolean { return false }

    open fun featureAppOpenEnabled(): Boolean { return false }

    open fun featureSoundTracking(): Boolean { return false }

    open fun featureUIDIntegration(): Boolean { return false }

    open fun featureMemoryTrackingEnabled(): Boolean { return false }

    open fun featureMultiMediationEnabled(): Boolean { return false }

    open fun featureRVAfterReward(): Boolean { return false }

    open fun featurePostBidEnabled(): Boolean { return false }

    open fun featureLimitedAdTypesInit(): Boolean { return false }

    open fun featureEarlyCohortEnabled(): Boolean { return false }

    /**
     * The expression body infers Boolean, matching the explicit signatures around it.
     */
    open fun featureReducedRewardedVideoEnabled() = false

    /**
     * The base gives a limit of 0 through a getter.
     */
    open val videoLimit: Int get() { return 0 }

    open fun featureRVCoolDownPayersEnabled(): Boolean { return false }

    open fun featureAdSurfacingBannerEnabled(): Boolean { return false }

    open fun featureAdSurfacingVideoEnabled(): Boolean { return false }

    open fun featureAdSurfacingInterstitialEnabled(): Boolean { return false }

    open fun featureConfirmedClickEnabled(): Boolean { return false }

    open fun featureMultipleBannerCachingEnabled(): Boolean { return false }

    open fun featureSelectiveInitEnabled(): Boolean { return false }

    /**
     * Abstract, so logging is delegated to the subclass, with no default sink.
     */
    abstract fun logException(e: Exception)
}

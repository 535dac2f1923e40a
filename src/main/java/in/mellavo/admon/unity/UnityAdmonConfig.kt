/*
 * Implements AdmonConfig by delegating to a UnityAdmonConfigProxy given at construction, so all
 * settings, flags and user data come from that proxy at the moment they are asked for. Nearly
 * every override calls the proxy method of the same name and returns its result unchanged.
 * getRuntime is the one place that alters input: five fixed keys are renamed with a "_compiled"
 * suffix before lookup. The three screen lists and the video limit are Kotlin properties with
 * custom getters that map onto the proxy's get-prefixed methods.
 */
package `in`.mellavo.admon.unity

import `in`.mellavo.admon.AdmonConfig

/**
 * Internal, so only this module constructs it, while the public proxy interface lets code outside
 * the module supply the values. It holds no state besides the proxy.
 */
internal class UnityAdmonConfig constructor(
  private val proxy: UnityAdmonConfigProxy
) :
  AdmonConfig() {
  /**
   * Nothing is cached or defaulted here. Each call reaches the proxy, so a value can change
   * between calls whenever the proxy's answer does.
   */
  override fun mediationAppOpenEnabled(): Boolean {
    return proxy.mediationAppOpenEnabled()
  }

  override fun mediationBannerEnabled(): Boolean {
    return proxy.mediationBannerEnabled()
  }

  override fun mediationInterstitialEnabled(): Boolean {
    return proxy.mediationInterstitialEnabled()
  }

  override fun mediationRewardedVideoEnabled(): Boolean {
    return proxy.mediationRewardedVideoEnabled()
  }

  override fun mediationBannerPlacementAtTop(): Boolean {
    return proxy.mediationBannerPlacementAtTop()
  }

  override fun bannerTopMargin(): Int {
    return proxy.bannerTopMargin()
  }

  /**
   * Experiment variant lookups pass the key through unchanged, unlike getRuntime.
   */
  override fun getExperimentVariant(key: String): Int {
    return proxy.getExperimentVariant(key)
  }

  /**
   * The key is matched exactly against the five names. On a match the proxy is asked for the key
   * plus "_compiled", so "ampcb_var" looks up "ampcb_var_compiled", while "ampcb_var_x" or
   * "AMPCB_VAR" is passed unchanged. The list is rebuilt on every call.
   */
  override fun getRuntime(key: String): String {
    return if (mutableListOf(
        "admon_caching_inter_set1",
        "admon_caching_inter_set2",
        "admon_caching_inter_set3",
        "ampcb_control",
        "ampcb_var"
      ).contains(key))
      proxy.getRuntime("${key}_compiled")
    else proxy.getRuntime(key)
  }

  /**
   * Exceptions are handed to the proxy rather than logged here.
   */
  override fun logException(e: Exception) {
    proxy.logException(e)
  }

  override fun hasConsent(): Boolean {
    return proxy.hasConsent()
  }

  override fun gameId(): Int {
    return proxy.gameId()
  }

  override fun syncId(): String {
    return proxy.syncId()
  }

  override fun trackingId(): String {
    return proxy.trackingId()
  }

  override fun userHashParams(): String {
    return proxy.userHashParams()
  }

  override fun installTimestamp(): Long {
    return proxy.installTimestamp()
  }

  override fun purchaseTimestamp(): Long {
    return proxy.purchaseTimestamp()
  }

  override fun isSubscriber(): Boolean {
    return proxy.isSubscriber()
  }

  override fun totalIAPAmount(): Double {
    return proxy.totalIAPAmount()
  }

  override fun walletBalance(): Int {
    return proxy.walletBalance()
  }

  override fun applicationId(): String {
    return proxy.applicationId()
  }

  override fun countryCode(): String {
    return proxy.countryCode()
  }

  override fun testMode(): Boolean {
    return proxy.testMode()
  }

  override fun isUserNoAdsBuyer(): Boolean {
    return proxy.isUserNoAdsBuyer()
  }

  override fun amazonBuild(): Boolean {
    return proxy.amazonBuild()
  }

  override fun dtBuild(): Boolean {
    return proxy.dtBuild()
  }

  override fun dtBuildNumber(): Int {
    return proxy.dtBuildNumber()
  }

  override fun userEmail(): String {
    return proxy.userEmail()
  }

  override fun getGameStatusToShowAppOpen(): Boolean {
    return proxy.getGameStatusToShowAppOpen()
  }

  /**
   * This is a getter, not a stored value: every read calls the proxy, so two reads may return
   * different array instances. Changes to a returned array are not kept by this class.
   */
  override val audioTriggerScreens: Array<String> get() {
    return proxy.getAudioTriggerScreens()
  }

  override val audioContinueScreens: Array<String> get() {
    return proxy.getAudioContinueScreens()
  }

  override val audioDiscontinuePopups: Array<String> get() {
    return proxy.getAudioDiscontinuePopups()
  }

  override fun installSource(): String {
    return proxy.installSource()
  }

  /**
   * Also evaluated on each read, through getVideoLimit.
   */
  override val videoLimit: Int get() {
    return proxy.getVideoLimit()
  }

  override fun canShowXPromoAds(): Boolean {
    return proxy.canShowXPromoAds()
  }

  /**
   * Each feature flag below is a direct call to the proxy method of the same name, so renaming one
   * side means renaming the other.
   */
  override fun featureAdSurfacingBannerEnabled(): Boolean {
    return proxy.featureAdSurfacingBannerEnabled()
  }

  override fun featureAdSurfacingInterstitialEnabled(): Boolean {
    return proxy.featureAdSurfacingInterstitialEnabled()
  }

  override fun featureAdSurfacingVideoEnabled(): Boolean {
    return proxy.featureAdSurfacingVideoEnabled()
  }

  override fun featureAppOpenEnabled(): Boolean {
    return proxy.featureAppOpenEnabled()
  }

  override fun featureAudioAdsEnabled(): Boolean {
    return proxy.featureAudioAdsEnabled()
  }

  override fun featureConfirmedClickEnabled(): Boolean {
    return proxy.featureConfirmedClickEnabled()
  }

  override fun featureCustomAdapterEnabled(): Boolean {
    return proxy.featureCustomAdapterEnabled()
  }

  override fun featureDTBuildEnabled(): Boolean {
    return proxy.featureDTBuildEnabled()
  }

  override fun featureEarlyCohortEnabled(): Boolean {
    return proxy.featureEarlyCohortEnabled()
  }

  override fun featureForceClose(): Boolean {
    return proxy.featureForceClose()
  }

  override fun featureITCachingV3Enabled(): Boolean {
    return proxy.featureITCachingV3Enabled()
  }

  override fun featureLimitedAdTypesInit(): Boolean {
    return proxy.featureLimitedAdTypesInit()
  }

  override fun featureMemoryTrackingEnabled(): Boolean {
    return proxy.featureMemoryTrackingEnabled()
  }

  override fun featureMultipleBannerCachingEnabled(): Boolean {
    return proxy.featureMultipleBannerCachingEnabled()
  }

  override fun featureMultiMediationEnabled(): Boolean {
    return proxy.featureMultiMediationEnabled()
  }

  override fun featureNoAdsPricingEnabled(): Boolean {
    return proxy.featureNoAdsPricingEnabled()
  }

  override fun featurePriceCeilingBannerEnabled(): Boolean {
    return proxy.featurePriceCeilingBannerEnabled()
  }

  override fun featurePostBidEnabled(): Boolean {
    return proxy.featurePostBidEnabled()
  }

  override fun featureReducedRewardedVideoEnabled(): Boolean {
    return proxy.featureReducedRewardedVideoEnabled()
  }

  override fun featureRVAfterReward(): Boolean {
    return proxy.featureRVAfterReward()
  }

  override fun featureRVCachingEnabled(): Boolean {
    return proxy.featureRVCachingEnabled()
  }

  override fun featureRVCoolDownPayersEnabled(): Boolean {
    return proxy.featureRVCoolDownPayersEnabled()
  }

  override fun featureSelectiveInitEnabled(): Boolean {
    return proxy.featureSelectiveInitEnabled()
  }

  override fun featureSoundTracking(): Boolean {
    return proxy.featureSoundTracking()
  }

  override fun featureUIDIntegration(): Boolean {
    return proxy.featureUIDIntegration()
  }

  override fun featureWordMasterWithAdsEnabled(): Boolean {
    return proxy.featureWordMasterWithAdsEnabled()
  }
}

/*
 * Lists every value UnityAdmonConfig needs from the host side, one method each, with no defaults,
 * so an implementer must answer all of them. UnityAdmonConfig forwards its overrides straight to
 * these methods, so what they return is what AdmonConfig readers see.
 */
package `in`.mellavo.admon.unity

interface UnityAdmonConfigProxy {
  fun mediationAppOpenEnabled(): Boolean
  fun mediationBannerEnabled(): Boolean
  fun mediationInterstitialEnabled(): Boolean
  fun mediationRewardedVideoEnabled(): Boolean
  fun mediationBannerPlacementAtTop(): Boolean
  fun bannerTopMargin(): Int
  fun getExperimentVariant(key: String): Int
  /**
   * Can receive a key with "_compiled" appended, because UnityAdmonConfig rewrites five known keys
   * before calling this. Implementations are asked for the suffixed names, not the originals.
   */
  fun getRuntime(key: String): String
  /**
   * Receives the exceptions that AdmonConfig users report through UnityAdmonConfig.logException.
   */
  fun logException(e: Exception)
  fun hasConsent(): Boolean
  fun gameId(): Int
  fun syncId(): String
  fun trackingId(): String
  fun userHashParams(): String
  fun installTimestamp(): Long
  fun purchaseTimestamp(): Long
  fun isSubscriber(): Boolean
  fun totalIAPAmount(): Double
  fun walletBalance(): Int
  fun applicationId(): String
  fun countryCode(): String
  fun testMode(): Boolean
  fun isUserNoAdsBuyer(): Boolean
  fun amazonBuild(): Boolean
  fun dtBuild(): Boolean
  fun dtBuildNumber(): Int
  fun userEmail(): String
  fun getGameStatusToShowAppOpen(): Boolean
  /**
   * These three getters and getVideoLimit back properties in UnityAdmonConfig, which call them on
   * every read.
   */
  fun getAudioTriggerScreens(): Array<String>
  fun getAudioContinueScreens(): Array<String>
  fun getAudioDiscontinuePopups(): Array<String>
  fun installSource(): String
  fun getVideoLimit(): Int
  fun canShowXPromoAds(): Boolean
  fun featureAdSurfacingBannerEnabled(): Boolean
  fun featureAdSurfacingInterstitialEnabled(): Boolean
  fun featureAdSurfacingVideoEnabled(): Boolean
  fun featureAppOpenEnabled(): Boolean
  fun featureAudioAdsEnabled(): Boolean
  fun featureConfirmedClickEnabled(): Boolean
  fun featureCustomAdapterEnabled(): Boolean
  fun featureDTBuildEnabled(): Boolean
  fun featureEarlyCohortEnabled(): Boolean
  fun featureForceClose(): Boolean
  fun featureITCachingV3Enabled(): Boolean
  fun featureLimitedAdTypesInit(): Boolean
  fun featureMemoryTrackingEnabled(): Boolean
  fun featureMultipleBannerCachingEnabled(): Boolean
  fun featureMultiMediationEnabled(): Boolean
  fun featureNoAdsPricingEnabled(): Boolean
  fun featurePriceCeilingBannerEnabled(): Boolean
  fun featurePostBidEnabled(): Boolean
  fun featureReducedRewardedVideoEnabled(): Boolean
  fun featureRVAfterReward(): Boolean
  fun featureRVCachingEnabled(): Boolean
  fun featureRVCoolDownPayersEnabled(): Boolean
  fun featureSelectiveInitEnabled(): Boolean
  fun featureSoundTracking(): Boolean
  fun featureUIDIntegration(): Boolean
  fun featureWordMasterWithAdsEnabled(): Boolean
  fun trackCounter(k: String, p: String, c: String, o: String, f: String, g: String, s: String)
}

/*
 * Contract for a controller that reports ad-feature eligibility for an integer variant, receives
 * app pause and resume, and exposes caching and banner flags with ad unit count limits; initialize
 * suspends.
 */
package `in`.mellavo.admon.model

interface FeatureControllerInterface {

    fun appPause()
    fun appResume()
    /**
     * Unlike the other eligibility checks, this one also takes a build number alongside the
     * variant.
     */
    fun getBaseDefaultEligibility(variant: Int, buildNum: Int): Boolean
    fun getEarlyCohortInterstitialEligibility(variant: Int): Boolean
    fun getEarlyCohortVideoEligibility(variant: Int): Boolean
    fun getEarlyCohortBannerEligibility(variant: Int): Boolean
    fun getDTBuildInterstitialEligibility(variant: Int): Boolean
    fun getDTBuildVideoEligibility(variant: Int): Boolean
    fun getDTBuildBannerEligibility(variant: Int): Boolean

    suspend fun initialize()

    val ITCachingV3Eligibility: Boolean
    val ITCachingV3MaxAdUnitCount: Int
    val priceCeilingBannerEligibility: Boolean
    val multipleBannerEligibility: Boolean
    val multipleBannerMaxAdUnitCount: Int
}

/*
 * Declares the platform side of ad mediation for banner, app-open, video and interstitial units.
 * Each format keeps two lookups, ad unit id to name and name to unit, which are filled by the
 * update methods and read by the get methods. Per-unit calls take the format's own AdUnit subclass
 * and report success as a Boolean. Consent, initialization, the user identifier and the debugger
 * apply to the whole mediation layer rather than to single units.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv

interface MaxPlatform {
    fun updateBannerAdUnitIdToNameMap(adUnitId: String, name: String)

    /**
     * The id lookups return the base AdUnit type or null. The name-for-id getters return a
     * non-null String, so they have no null to signal a miss.
     */
    fun getBannerAdUnitForAdUnitId(adUnitId: String): AdUnit?

    fun getBannerNameForAdUnitId(adUnitId: String): String
    /**
     * Lookups by name return null when nothing matches.
     */
    fun getBannerAdUnitForName(name: String): AdUnitBanner?

    val bannerAdUnitWithNullAdView: AdUnitBanner?

    fun updateBannerNameToAdUnitMap(name: String, adUnit: AdUnitBanner?)

    /**
     * Only banner and interstitial expose an initialized-unit count and a lookup for a unit whose
     * ad object or view is null.
     */
    val bannerNumberOfAdUnitsInitialised: Int

    /**
     * These maps are exposed as mutable HashMaps, so callers can change them without going through
     * the update methods.
     */
    val bannerNameToAdUnitMap: HashMap<String, AdUnitBanner>

    /**
     * Defaults declared on an interface are inherited by overrides, which cannot restate them.
     * Calls through MaxPlatform that omit disableAutoRefresh therefore pass false.
     */
    fun bannerShow(adUnit: AdUnitBanner, disableAutoRefresh: Boolean = false): Boolean
    fun bannerHide(adUnit: AdUnitBanner): Boolean

    fun bannerCreateAdView(adUnit: AdUnitBanner, createOverlay: Boolean = false)
    fun bannerHideOverlay()
    fun bannerShowOverlay()
    fun bannerLoad(adUnit: AdUnitBanner, isAmazonEnabled: Boolean,disableAutoRefresh: Boolean = false): Boolean
    fun bannerChangePosition(adUnit: AdUnitBanner, mediationBannerPlacementAtTop: Boolean)
    fun appOpenLoad(adUnit: AdUnitAo): Boolean
    fun getAppOpenNameForAdUnitId(adUnitId: String): String
    fun getAppOpenAdUnitForName(name: String): AdUnitAo?
    fun getAppOpenNameToAdUnitMap(): HashMap<String, AdUnitAo>
    /**
     * The update methods accept a null unit, though the exposed maps hold only non-null values.
     */
    fun updateAppOpenNameToAdUnitMap(name: String, adUnit: AdUnitAo?)
    fun updateAppOpenAdUnitIdToNameMap(adUnitId: String, name: String)
    fun appOpenIsReady(adUnit: AdUnitAo): Boolean
    fun getAppOpenAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun appOpenShow(adUnit: AdUnitAo): Boolean
    fun appOpenCreateAdObj(adUnit: AdUnitAo)
    fun getVideoNameForAdUnitId(adUnitId: String): String
    fun getVideoAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun getVideoAdUnitForName(name: String): AdUnitRv?
    val videoNameToAdUnitMap: HashMap<String, AdUnitRv>
    fun updateVideoNameToAdUnitMap(name: String, adUnit: AdUnitRv?)
    fun updateVideoAdUnitIdToNameMap(adUnitId: String, name: String)
    fun videoShow(adUnit: AdUnitRv): Boolean
    fun videoIsReady(adUnit: AdUnitRv): Boolean
    fun videoDestroy(adUnit: AdUnitRv)
    fun videoLoad(adUnit: AdUnitRv, isAmazonEnabled: Boolean): Boolean
    fun videoCreateAdObj(adUnit: AdUnitRv)

    fun getInterstitialNameForAdUnitId(adUnitId: String): String
    fun getInterstitialAdUnitForAdUnitId(adUnitId: String): AdUnit?
    fun getInterstitialAdUnitForName(name: String): AdUnitIt?
    val interstitialNameToAdUnitMap: HashMap<String, AdUnitIt>
    fun updateInterstitialNameToAdUnitMap(name: String, adUnit: AdUnitIt?)
    fun updateInterstitialAdUnitIdToNameMap(adUnitId: String, name: String)
    fun interstitialCreateAdObj(adUnit: AdUnitIt)
    fun interstitialShow(adUnit: AdUnitIt): Boolean
    fun interstitialIsReady(adUnit: AdUnitIt): Boolean
    fun interstitialDestroy(adUnit: AdUnitIt)
    val interstitialAdUnitWithNullAdObj: AdUnitIt?
    val interstitialAdUnitWithLastInitializedAdObj: AdUnitIt?
    val interstitialNumberOfAdUnitsInitialised: Int
    fun interstitialLoad(adUnit: AdUnitIt, isAmazonEnabled: Boolean): Boolean
    /**
     * The CPM ceiling and floor arrive as nullable strings, and disablePrecache defaults to false
     * here as it does in bannerSetDynamicBids.
     */
    fun interstitialSetDynamicBids(
        adUnit: AdUnitIt,
        cpmCeil: String?,
        cpmFloor: String?,
        disablePrecache: Boolean = false
    ): Boolean

    fun bannerSetDynamicBids(
        adUnit: AdUnitBanner,
        cpmCeil: String?,
        cpmFloor: String?,
        disablePrecache: Boolean = false
    ): Boolean

    val interstitialInitializedPlacementNames: List<String>
    fun grantConsent()
    fun revokeConsent()
    /**
     * With no argument sessionAdUnitIds is null, and any handling of that case belongs to the
     * implementation.
     */
    fun initialize(sessionAdUnitIds: List<String>? = null)
    fun updateUserIdentifier(syncId: String)
    fun isDoNotSell(): Boolean
    fun initializeAmazon(appId: String)
    fun hasUserConsent(): Boolean
    fun showMediationDebugger()
}

/*
 * Implements MaxPlatform on Android by forwarding each call to one of six objects:
 * AndroidMaxController for consent, do-not-sell, user identifier and the mediation debugger; one
 * object per ad format (app open, banner, interstitial, rewarded video); and AndroidMaxAmazon.
 * Per-format methods take that format's AdUnit model. Each format object also has update methods
 * for two lookups, name to AdUnit and ad unit id to name, and the get methods read from them. The
 * class has no fields, so every instance sees the same objects and state.
 */
package `in`.mellavo.admon

import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.model.AndroidMaxAppOpen
import `in`.mellavo.admon.mediation.max.model.AndroidMaxBanners
import `in`.mellavo.admon.mediation.max.model.AndroidMaxInterstitials
import `in`.mellavo.admon.mediation.max.model.AndroidMaxRewardedVideos
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnitAo
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.model.adUnitModel.AdUnitIt
import `in`.mellavo.admon.model.adUnitModel.AdUnitRv

import java.util.HashMap

class AndroidMaxPlatform : MaxPlatform {
    /**
     * The nullable list is forwarded as is; AndroidMaxController.initialize decides how a null
     * list is handled.
     */
    override fun initialize(sessionAdUnitIds: List<String>?) = AndroidMaxController.initialize(sessionAdUnitIds)

    override fun grantConsent() = AndroidMaxController.grantConsent()

    override fun revokeConsent() = AndroidMaxController.revokeConsent()

    /**
     * These queries hit AndroidMaxController on every call and nothing is cached here, so their
     * answers follow the controller's current state.
     */
    override fun hasUserConsent(): Boolean = AndroidMaxController.hasUserConsent()

    override fun isDoNotSell(): Boolean = AndroidMaxController.isDoNotSell()

    override fun updateUserIdentifier(syncId: String) = AndroidMaxController.updateUserIdentifier(syncId)

    override fun showMediationDebugger() = AndroidMaxController.showMediationDebugger()

    /**
     * App open takes only the AdUnit in this interface, with no Amazon flag or dynamic bid bounds,
     * unlike the other formats.
     */
    override fun appOpenCreateAdObj(adUnit: AdUnitAo) = AndroidMaxAppOpen.createAdObj(adUnit)

    override fun appOpenLoad(adUnit: AdUnitAo): Boolean = AndroidMaxAppOpen.load(adUnit)

    override fun appOpenIsReady(adUnit: AdUnitAo): Boolean = AndroidMaxAppOpen.isReady(adUnit)

    override fun appOpenShow(adUnit: AdUnitAo): Boolean = AndroidMaxAppOpen.show(adUnit)

    /**
     * App open exposes its map through a function, while the other formats use get() properties;
     * both read the object's map on each call.
     */
    override fun getAppOpenNameToAdUnitMap(): HashMap<String, AdUnitAo> = AndroidMaxAppOpen.nameToAdUnitMap

    override fun getAppOpenAdUnitForAdUnitId(adUnitId: String) = AndroidMaxAppOpen.getAdUnitForAdUnitId(adUnitId)

    override fun getAppOpenAdUnitForName(name: String) = AndroidMaxAppOpen.getAdUnitForName(name)

    /**
     * The Elvis operator turns a missing name into an empty string, so callers test for "" rather
     * than null; for example, an ad unit id that has no name entry yields null from
     * AndroidMaxAppOpen and "" from here.
     */
    override fun getAppOpenNameForAdUnitId(adUnitId: String) = AndroidMaxAppOpen.getNameForAdUnitId(adUnitId) ?: ""

    override fun updateAppOpenAdUnitIdToNameMap(adUnitId: String, name: String) = AndroidMaxAppOpen.updateAdUnitIdToNameMap(adUnitId, name)

    /**
     * A null adUnit is allowed and is passed unchanged to AndroidMaxAppOpen.updateNameToAdUnitMap,
     * which decides what null means.
     */
    override fun updateAppOpenNameToAdUnitMap(name: String, adUnit: AdUnitAo?) = AndroidMaxAppOpen.updateNameToAdUnitMap(name, adUnit)

    override fun bannerCreateAdView(adUnit: AdUnitBanner, createOverlay: Boolean) = AndroidMaxBanners.createAdView(adUnit, createOverlay)

    /**
     * The CPM ceiling and floor arrive as nullable strings and are not parsed here, and the
     * Boolean result comes from AndroidMaxBanners; interstitials have the same call below,
     * rewarded videos do not.
     */
    override fun bannerSetDynamicBids(adUnit: AdUnitBanner, cpmCeil: String?, cpmFloor: String?, disablePrecache: Boolean): Boolean = AndroidMaxBanners.setDynamicBids(adUnit, cpmCeil, cpmFloor, disablePrecache)

    /**
     * disableAutoRefresh is taken by both load and show and is not stored here, so each call
     * carries its own value.
     */
    override fun bannerLoad(adUnit: AdUnitBanner, isAmazonEnabled: Boolean, disableAutoRefresh: Boolean): Boolean = AndroidMaxBanners.load(adUnit, isAmazonEnabled, disableAutoRefresh)

    override fun bannerShow(adUnit: AdUnitBanner, disableAutoRefresh: Boolean): Boolean = AndroidMaxBanners.show(adUnit, disableAutoRefresh)

    override fun bannerHide(adUnit: AdUnitBanner): Boolean = AndroidMaxBanners.hide(adUnit)

    override fun bannerChangePosition(adUnit: AdUnitBanner, mediationBannerPlacementAtTop: Boolean) = AndroidMaxBanners.changePosition(adUnit, mediationBannerPlacementAtTop)

    override fun bannerShowOverlay() = AndroidMaxBanners.showOverlay()

    override fun bannerHideOverlay() = AndroidMaxBanners.hideOverlay()

    /**
     * A custom get() reads AndroidMaxBanners.nameToAdUnitMap on every access instead of keeping a
     * reference taken at construction.
     */
    override val bannerNameToAdUnitMap: HashMap<String, AdUnitBanner> get() = AndroidMaxBanners.nameToAdUnitMap

    override fun getBannerAdUnitForAdUnitId(adUnitId: String) = AndroidMaxBanners.getAdUnitForAdUnitId(adUnitId)

    override fun getBannerAdUnitForName(name: String) = AndroidMaxBanners.getAdUnitForName(name)

    /**
     * Same empty-string fallback as the app open lookup, for banners.
     */
    override fun getBannerNameForAdUnitId(adUnitId: String) = AndroidMaxBanners.getNameForAdUnitId(adUnitId) ?: ""

    /**
     * A computed property, so each read calls into AndroidMaxBanners again and reflects its state
     * at that moment; the count below works the same way.
     */
    override val bannerAdUnitWithNullAdView get() = AndroidMaxBanners.getAdUnitWithNullAdView()

    override val bannerNumberOfAdUnitsInitialised: Int get() = AndroidMaxBanners.getNumberOfAdUnitsInitialised()

    override fun updateBannerAdUnitIdToNameMap(adUnitId: String, name: String) = AndroidMaxBanners.updateAdUnitIdToNameMap(adUnitId, name)

    override fun updateBannerNameToAdUnitMap(name: String, adUnit: AdUnitBanner?) = AndroidMaxBanners.updateNameToAdUnitMap(name, adUnit)

    override fun interstitialCreateAdObj(adUnit: AdUnitIt) = AndroidMaxInterstitials.createAdObj(adUnit)

    override fun interstitialSetDynamicBids(adUnit: AdUnitIt, cpmCeil: String?, cpmFloor: String?, disablePrecache: Boolean): Boolean = AndroidMaxInterstitials.setDynamicBids(adUnit, cpmCeil, cpmFloor, disablePrecache)

    override fun interstitialLoad(adUnit: AdUnitIt, isAmazonEnabled: Boolean): Boolean = AndroidMaxInterstitials.load(adUnit, isAmazonEnabled)

    override fun interstitialDestroy(adUnit: AdUnitIt) = AndroidMaxInterstitials.destroy(adUnit)

    override fun interstitialIsReady(adUnit: AdUnitIt): Boolean = AndroidMaxInterstitials.isReady(adUnit)

    override fun interstitialShow(adUnit: AdUnitIt): Boolean = AndroidMaxInterstitials.show(adUnit)

    override val interstitialNameToAdUnitMap: HashMap<String, AdUnitIt> get() = AndroidMaxInterstitials.nameToAdUnitMap

    override fun getInterstitialAdUnitForAdUnitId(adUnitId: String) = AndroidMaxInterstitials.getAdUnitForAdUnitId(adUnitId)

    override fun getInterstitialAdUnitForName(name: String) = AndroidMaxInterstitials.getAdUnitForName(name)

    /**
     * An interstitial ad unit id with no name yields "" here, never null.
     */
    override fun getInterstitialNameForAdUnitId(adUnitId: String) = AndroidMaxInterstitials.getNameForAdUnitId(adUnitId) ?: ""

    /**
     * These three interstitial properties each query AndroidMaxInterstitials on every read, so
     * consecutive reads can differ if its state changes between them.
     */
    override val interstitialAdUnitWithNullAdObj get() = AndroidMaxInterstitials.getAdUnitWithNullAdObj()

    override val interstitialAdUnitWithLastInitializedAdObj get() = AndroidMaxInterstitials.getAdUnitWithLastInitializedAdObj()

    override val interstitialNumberOfAdUnitsInitialised: Int get() = AndroidMaxInterstitials.getNumberOfAdUnitsInitialised()

    override val interstitialInitializedPlacementNames: List<String> get() = AndroidMaxInterstitials.getInitializedPlacementNames()

    override fun updateInterstitialAdUnitIdToNameMap(adUnitId: String, name: String) = AndroidMaxInterstitials.updateAdUnitIdToNameMap(adUnitId, name)

    override fun updateInterstitialNameToAdUnitMap(name: String, adUnit: AdUnitIt?) = AndroidMaxInterstitials.updateNameToAdUnitMap(name, adUnit)

    /**
     * Rewarded video has no dynamic bid setter in this interface, only create, load, destroy,
     * ready check and show.
     */
    override fun videoCreateAdObj(adUnit: AdUnitRv) = AndroidMaxRewardedVideos.createAdObj(adUnit)

    override fun videoLoad(adUnit: AdUnitRv, isAmazonEnabled: Boolean): Boolean = AndroidMaxRewardedVideos.load(adUnit, isAmazonEnabled)

    override fun videoDestroy(adUnit: AdUnitRv) = AndroidMaxRewardedVideos.destroy(adUnit)

    override fun videoIsReady(adUnit: AdUnitRv): Boolean = AndroidMaxRewardedVideos.isReady(adUnit)

    override fun videoShow(adUnit: AdUnitRv): Boolean = AndroidMaxRewardedVideos.show(adUnit)

    override val videoNameToAdUnitMap: HashMap<String, AdUnitRv> get() = AndroidMaxRewardedVideos.nameToAdUnitMap

    override fun getVideoAdUnitForAdUnitId(adUnitId: String) = AndroidMaxRewardedVideos.getAdUnitForAdUnitId(adUnitId)

    override fun getVideoAdUnitForName(name: String) = AndroidMaxRewardedVideos.getAdUnitForName(name)

    /**
     * Same null-to-empty-string fallback as the other formats.
     */
    override fun getVideoNameForAdUnitId(adUnitId: String) = AndroidMaxRewardedVideos.getNameForAdUnitId(adUnitId) ?: ""

    override fun updateVideoAdUnitIdToNameMap(adUnitId: String, name: String) = AndroidMaxRewardedVideos.updateAdUnitIdToNameMap(adUnitId, name)

    /**
     * A null adUnit is forwarded to AndroidMaxRewardedVideos unchanged.
     */
    override fun updateVideoNameToAdUnitMap(name: String, adUnit: AdUnitRv?) = AndroidMaxRewardedVideos.updateNameToAdUnitMap(name, adUnit)

    /**
     * Amazon setup takes only an app id and is separate from the per-call isAmazonEnabled flags
     * passed to the banner, interstitial and video loads.
     */
    override fun initializeAmazon(appId: String) = AndroidMaxAmazon.initializeAmazon(appId)
}

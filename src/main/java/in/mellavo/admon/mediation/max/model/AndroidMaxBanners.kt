/*
 * Manages AppLovin MAX banner views, keyed by ad unit id. createAdView builds a MaxAdView and
 * attaches it to the activity's content root, at the top or bottom. It then registers the view,
 * and setDynamicBids, load, show, hide and changePosition look it up by ad unit id, logging and
 * returning false (or just returning) when it is absent. Three maps link ad unit id to name, name
 * to AdUnitBanner, and ad unit id to view; only the view map is filled here, the other two through
 * the public update methods. View changes are posted to the UI thread, while map writes happen on
 * the calling thread.
 */
package `in`.mellavo.admon.mediation.max.model

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.mediation.max.AndroidMaxController
import `in`.mellavo.admon.mediation.max.network.AndroidMaxAmazon
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.model.adUnitModel.AdUnitBanner
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import java.lang.ref.WeakReference

object AndroidMaxBanners {
    /**
     * The overlay is held weakly, so once the view is collected bannerOverlay reads null and the
     * next createAdView with createOverlay builds a fresh one.
     */
    private var bannerOverlayRef: WeakReference<View>? = null
    /**
     * Status-bar inset, or the configured bannerTopMargin override, taken from the first insets
     * callback; it stays 0 until then, and changePosition reuses it for top placement.
     */
    private var topMargin = 0
    private val adUnitIdToNameMap = HashMap<String, String>()
    val nameToAdUnitMap = HashMap<String, AdUnitBanner>()
    private val adUnitIdToViewMap = HashMap<String, MaxAdView>()
    /**
     * Params of top banners still waiting for the insets callback; it is locked on itself because
     * the callback runs on the UI thread while createAdView writes to it from the caller's thread.
     */
    private val pendingTopParams = ArrayList<FrameLayout.LayoutParams>()
    private val bannerOverlay: View?
        get() = bannerOverlayRef?.get()

    /**
     * Does nothing if a view for this ad unit id already exists, so repeated calls keep the first
     * view, its placement and its params.
     */
    fun createAdView(adUnit: AdUnitBanner, createOverlay: Boolean) {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView != null) {
            return
        }
        // Requires an activity to be set; the non-null assertion throws otherwise.
        val activity = AdmonMediationSettings.instance.activity!!
        val newAdView = MaxAdView(adUnit.adUnitId, activity)
        newAdView.placement = adUnit.name

        if (AdmonMediation.instance.featureController.limitedAdTypesInit.isFeatureEnabled()
        ) {
            val adPhase =
                AdmonMediation.instance.featureController.limitedAdTypesInit.currentPhase
            val refreshRate =
                AdmonMediation.instance.featureController.limitedAdTypesInit.bannerRefreshRate
            // The refresh override applies only from phase 2 with a positive rate: phase 2 and
            // rate 30 sets ad_refresh_seconds to "30", while rate 0 leaves it unset.
            if (adPhase >= 2 && refreshRate > 0) {
                newAdView.setExtraParameter(
                    "ad_refresh_seconds",
                    refreshRate.toString()
                )
            }
        }
        newAdView.setBackgroundColor(
            activity.resources.getColor(
                android.R.color.transparent,
                activity.theme
            )
        )
        newAdView.setExtraParameter("adaptive_banner", "true")
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        // Adaptive banner height in dp, converted to device pixels; for example, 50 dp at density
        // 2.0 gives 100 px.
        val heightDp =
            MaxAdFormat.BANNER.getAdaptiveSize(activity).height
        val heightPx =
            AppLovinSdkUtils.dpToPx(activity, heightDp)
        val params = FrameLayout.LayoutParams(width, heightPx)
        val isTopBannerPosition =
            AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop()
        if (isTopBannerPosition) {
            // Only top banners need the status-bar inset as a margin, so only their params wait
            // for the callback.
            synchronized(pendingTopParams) { pendingTopParams.add(params) }
        }
        // This listener replaces any earlier one on the decor view and removes itself after its
        // first call, so margins are applied once; the insets are returned as received.
        activity.window.decorView.setOnApplyWindowInsetsListener { _, insets ->
            topMargin = insets.systemWindowInsetTop
            // A configured bannerTopMargin other than -1 wins over the inset; for example, an
            // inset of 63 with a configured 0 gives a margin of 0.
            if (AdmonMediation.instance.admonConfig.bannerTopMargin() != -1) topMargin =
                AdmonMediation.instance.admonConfig.bannerTopMargin()
            // Each params is the same instance given to its banner and the overlay, so this margin
            // applies to both.
            synchronized(pendingTopParams) {
                for (pendingParams in pendingTopParams) {
                    pendingParams.topMargin = topMargin
                }
                pendingTopParams.clear()
            }
            activity.window.decorView.setOnApplyWindowInsetsListener(null)
            insets
        }
        if (isTopBannerPosition) {
            params.gravity = Gravity.TOP
        } else {
            params.gravity = Gravity.BOTTOM
        }
        newAdView.layoutParams = params
        // Posted to the UI thread, so attaching may happen after the listeners and map entry below
        // are set; lookups can therefore find a view that is not yet in the hierarchy.
        activity.runOnUiThread {
            val rootView = activity.findViewById<ViewGroup>(android.R.id.content)!!
            rootView.addView(newAdView)
            if (createOverlay) {
                val bannerOverlay = bannerOverlay
                // The overlay is created once, starts GONE, and is clickable so that, when shown,
                // it takes touches in the banner area instead of the views beneath it.
                if (bannerOverlay == null) {
                    val view = View(activity)
                    view.setBackgroundColor(
                        activity.resources.getColor(
                            android.R.color.transparent,
                            activity.theme
                        )
                    )
                    view.isClickable = true
                    view.visibility = View.GONE
                    view.layoutParams = params
                    rootView.addView(view)
                    bannerOverlayRef = WeakReference(view)
                } else {
                    // An existing overlay adopts this banner's params and is re-added after the
                    // new banner, so it sits above it in the content root's drawing order.
                    bannerOverlay.layoutParams = params
                    if (bannerOverlay.parent != null) {
                        (bannerOverlay.parent as ViewGroup).removeView(bannerOverlay)
                        rootView.addView(bannerOverlay)
                    }
                }
            }
        }
        // AndroidMaxController receives revenue, ad, review and request callbacks for every
        // banner.
        newAdView.setRevenueListener(AndroidMaxController)
        newAdView.setListener(AndroidMaxController)
        newAdView.setAdReviewListener(AndroidMaxController)
        newAdView.setRequestListener(AndroidMaxController)
        updateAdUnitIdToViewMap(adUnit.adUnitId, newAdView)
    }

    /**
     * Only works after createAdView has registered the view; returns false otherwise. Ceiling and
     * floor parameters are set only when MediationUtil.isValidString accepts them.
     */
    fun setDynamicBids(
        adUnit: AdUnitBanner, cpmCeil: String?, cpmFloor: String?, disablePrecache: Boolean
    ): Boolean {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxBanners: adView not present for banner in set dynamic bids ${adUnit.name}"
            )
            return false
        }

        var validCpmCeil = cpmCeil
        var validCpmFloor = cpmFloor
        // An empty string falls back to a default: cpmCeil "" with cpmFloor "2.5" sets the ceiling
        // to "1000.0" and the floor to "2.5".
        if (cpmCeil == "") validCpmCeil = "1000.0"
        if (cpmFloor == "") validCpmFloor = "0.0"
        if (MediationUtil.isValidString(validCpmCeil)) {
            adView.setExtraParameter("mCv4b", validCpmCeil)
        }
        if (MediationUtil.isValidString(validCpmFloor)) {
            adView.setExtraParameter("jC7Fp", validCpmFloor)
        }
        if (disablePrecache) {
            adView.setExtraParameter("disable_precache", "true")
        }
        // Writes the same view back under its id; the map still holds one view per ad unit id.
        updateAdUnitIdToViewMap(adUnit.adUnitId, adView)
        return true
    }

    fun load(
        adUnit: AdUnitBanner, isAmazonEnabled: Boolean, disableAutoRefresh: Boolean
    ): Boolean {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxBanners: adView not present for banner in load ${adUnit.name}"
            )
            return false
        }
        // With Amazon enabled, the request goes through AndroidMaxAmazon.getAmazonBannerBids with
        // this view instead of calling loadAd here.
        if (isAmazonEnabled) {
            AndroidMaxAmazon.getAmazonBannerBids(adView)
        } else {
            adView.loadAd()
        }
        // The stop is posted to the UI thread after the load request has been issued.
        if (disableAutoRefresh) {
            val activity = AdmonMediationSettings.instance.activity!!
            activity.runOnUiThread(kotlinx.coroutines.Runnable {
                adView.stopAutoRefresh()
            })
        }
        return true
    }

    fun show(adUnit: AdUnitBanner, disableAutoRefresh: Boolean): Boolean {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.e(
                "Mediation: Max:",
                "MaxBanners: adView not present for banner in show"
            )
            return false
        }
        // Visibility and the refresh change are posted as separate UI-thread tasks, which run in
        // the order posted: visible first, then stop or start auto refresh.
        val activity = AdmonMediationSettings.instance.activity!!
        activity.runOnUiThread(kotlinx.coroutines.Runnable {
            adView.visibility = View.VISIBLE
        })
        if (disableAutoRefresh) {
            val activity = AdmonMediationSettings.instance.activity!!
            activity.runOnUiThread(kotlinx.coroutines.Runnable {
                adView.stopAutoRefresh()
            })
        } else {
            val activity = AdmonMediationSettings.instance.activity!!
            activity.runOnUiThread(kotlinx.coroutines.Runnable {
                adView.startAutoRefresh()
            })
        }
        return true
    }


    fun hide(adUnit: AdUnitBanner): Boolean {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.w(
                "Mediation: Max:",
                "MaxBanners: adView not present for banner in hide"
            )
            return false
        }

        // Hiding and stopping refresh share one UI-thread task; the view stays attached and keeps
        // its map entry, so show can bring it back.
        val activity = AdmonMediationSettings.instance.activity!!
        activity.runOnUiThread(Runnable {
            adView.visibility = View.GONE
            adView.stopAutoRefresh()
        })
        return true
    }

    fun changePosition(adUnit: AdUnitBanner, mediationBannerPlacementAtTop: Boolean) {
        val adView = getViewForAdUnitId(adUnit.adUnitId)
        if (adView == null) {
            Logger.w(
                "Mediation: Max:",
                "MaxBanners: adView not present for banner in changePosition"
            )
            return
        }

        // Builds fresh params instead of editing the current ones, so the pending top-params list
        // never updates them; a top banner uses the last captured topMargin, which is 0 if no
        // insets callback has run.
        val activity = AdmonMediationSettings.instance.activity!!
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).height
        val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp)

        val params = FrameLayout.LayoutParams(width, heightPx)

        if (mediationBannerPlacementAtTop) {
            params.gravity = Gravity.TOP
            params.topMargin = topMargin
        } else {
            params.gravity = Gravity.BOTTOM
        }

        activity.runOnUiThread(Runnable {
            adView.layoutParams = params
            val bannerOverlay = bannerOverlay
            // The shared overlay follows whichever banner was repositioned last.
            bannerOverlay?.layoutParams = params
        })
    }

    /**
     * Two-step lookup, first id to name and then name to AdUnitBanner; returns null if either step
     * has no entry.
     */
    fun getAdUnitForAdUnitId(adUnitId: String): AdUnit? {
        val adUnitName = getNameForAdUnitId(adUnitId) ?: return null
        return getAdUnitForName(adUnitName)
    }

    fun getAdUnitForName(name: String): AdUnitBanner? {
        if (!nameToAdUnitMap.containsKey(name)) {
            return null
        }
        return nameToAdUnitMap[name]
    }

    fun getNameForAdUnitId(adUnitId: String): String? {
        if (!adUnitIdToNameMap.contains(adUnitId)) {
            return null
        }
        return adUnitIdToNameMap[adUnitId]
    }

    private fun getViewForAdUnitId(adUnitId: String): MaxAdView? {
        if (!adUnitIdToViewMap.contains(adUnitId)) {
            return null
        }
        return adUnitIdToViewMap[adUnitId]
    }

    /**
     * Names are sorted so the choice is deterministic: it picks the alphabetically first
     * registered unit that has no view yet. The result is looked up again through the id-to-name
     * map, so that unit also needs an entry there.
     */
    fun getAdUnitWithNullAdView(): AdUnitBanner? {
        var adUnitId = ""
        val adUnitNamesSet = nameToAdUnitMap.keys
        val adUnitNamesList = mutableListOf<String>()
        for (adName in adUnitNamesSet) {
            adUnitNamesList.add(adName)
        }
        adUnitNamesList.sort()

        for (adUnitName in adUnitNamesList) {
            val adUnit = getAdUnitForName(adUnitName)
            if ((adUnit != null) && (getViewForAdUnitId(adUnit.adUnitId) == null)) {
                adUnitId = adUnit.adUnitId
                break
            }
        }
        return getAdUnitForAdUnitId(adUnitId) as AdUnitBanner?
    }

    /**
     * Counts the entries in the view map, one for each banner that createAdView registered.
     */
    fun getNumberOfAdUnitsInitialised(): Int {
        var count = 0
        try {
            for (entry in adUnitIdToViewMap) {
                count += 1
            }
        } catch (e: Exception) {
            Logger.e(
                "Mediation: Max:",
                "MaxMultipleBanners: Exception in calculating number of adUnits initialized",
                e
            )
        }
        return count
    }

    /**
     * The stored name is read back, and an error is logged if it fails isValidString or differs
     * from the name that was written.
     */
    fun updateAdUnitIdToNameMap(adUnitId: String, name: String) {
        adUnitIdToNameMap[adUnitId] = name
        val storedName = adUnitIdToNameMap[adUnitId]
        if (MediationUtil.isValidString(storedName) && storedName == name) return
        Logger.e(
            "Mediation: Max:",
            "MaxBanners: Banner updateAdUnitIdToNameMap could not write to map"
        )
    }

    private fun updateAdUnitIdToViewMap(adUnitId: String, adView: MaxAdView) {
        adUnitIdToViewMap[adUnitId] = adView
        val storedAdView = adUnitIdToViewMap[adUnitId]
        if (storedAdView != null && storedAdView === adView) return
        Logger.e(
            "Mediation: Max:",
            "MaxBanners: Banner updateAdUnitIdToViewMap could not write to map"
        )
    }

    /**
     * A null adUnit removes the entry for this name instead of storing null.
     */
    fun updateNameToAdUnitMap(name: String, adUnit: AdUnitBanner?) {
        if (adUnit != null) nameToAdUnitMap[name] = adUnit else nameToAdUnitMap.remove(name)
        val storedAdUnit = nameToAdUnitMap[name]
        if (storedAdUnit != null && storedAdUnit === adUnit) return
        Logger.e(
            "Mediation: Max:",
            "MaxBanners: Banner updateNameToAdUnitMap could not write to map"
        )
    }

    /**
     * Does nothing when there is no activity or when the overlay was never created or has been
     * collected.
     */
    fun showOverlay() {
        val activity = AdmonMediationSettings.instance.activity ?: return
        activity.runOnUiThread(Runnable {
            val bannerOverlay = bannerOverlay
            bannerOverlay?.visibility = View.VISIBLE
        })
    }

    fun hideOverlay() {
        val activity = AdmonMediationSettings.instance.activity ?: return
        activity.runOnUiThread(Runnable {
            val bannerOverlay = bannerOverlay
            bannerOverlay?.visibility = View.GONE
        })
    }
}

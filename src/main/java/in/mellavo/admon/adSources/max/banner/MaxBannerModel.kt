/*
 * Manages one adaptive MAX banner view for a named ad unit: it creates the view lazily, attaches
 * it hidden to the current activity's content view, requests an ad, and later reveals or hides it.
 * The expected order is loadBannerAd, then onAdLoaded sets the loaded flag, then showBannerAd.
 * showBannerAd does nothing until that flag is set. Every view change is posted to the UI thread
 * of the activity held by AdmonMediationSettings. Listener events are forwarded to the banner
 * controller together with the unit name, ad info and revenue.
 */
package `in`.mellavo.admon.adSources.max.banner

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.max.MaxAds
import `in`.mellavo.admon.adSources.max.MaxFunctionality
import `in`.mellavo.admon.adSources.max.MaxRevenueListener
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPS
import `in`.mellavo.admon.adSources.max.networks.MaxMediationAPSBanners
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.util.Logger

/***
 * Holds a single MAX banner view attached to the current activity's content view.
 */
internal class MaxBannerModel(private val bannerController: MaxBannerController, private val maxAds: MaxAds, private val adUnitName: String) {
    /**
     * Created once by createBannerAdView and reused by every later load; showBannerAd also reads
     * it on the calling thread.
     */
    @Volatile
    private var primaryAdView: MaxAdView? = null
    /**
     * Set to true only in onAdLoaded and reset to false in onAdLoadFailed, so it reflects the
     * outcome of the most recent load.
     */
    @Volatile
    private var isLoaded = false
    val isBannerLoaded: Boolean
        get() = isLoaded
    private val revenueListener: MaxRevenueListener = MaxRevenueListener(maxAds, adUnitName)

    private var isCurrentlyBeingShown = false
    /**
     * Only called from loadBannerAd's UI-thread runnable, and only while primaryAdView is null, so
     * one view exists per model.
     */
    private fun createBannerAdView(adUnitId: String, currentContext: Activity) {
        Logger.d("MultiMediation:", "banner: maxBannerModel: creatingAdView: $adUnitName")
        val ctx: Context = currentContext
        val bannerView = MaxAdView(adUnitId, ctx)
        bannerView.setBackgroundColor(currentContext.resources.getColor(android.R.color.transparent, currentContext.theme))

        /** Adaptive Banner code */
        bannerView.setExtraParameter("adaptive_banner", "true")
        // The adaptive height comes in dp and is converted to pixels; for example, 50 dp on a
        // density-2.0 screen gives 100 px, with the width spanning the parent.
        val height = AppLovinSdkUtils.dpToPx(ctx, MaxAdFormat.BANNER.getAdaptiveSize(ctx).height)
        val width = ViewGroup.LayoutParams.MATCH_PARENT

        val layoutParams = FrameLayout.LayoutParams(width, height)
        // A FrameLayout gravity pins the banner to the top or bottom edge of the content frame, as
        // set in the config.
        if (AdmonMediation.instance.admonConfig.mediationBannerPlacementAtTop())
            layoutParams.gravity = Gravity.TOP
        else
            layoutParams.gravity = Gravity.BOTTOM
        bannerView.layoutParams = layoutParams

        // Assigned before the runnable below, because that runnable adds primaryAdView rather than
        // the local view.
        primaryAdView = bannerView

        // The caller already runs on the UI thread, so runOnUiThread executes this immediately,
        // and the view is attached before the listener is set.
        currentContext.runOnUiThread(Runnable {
            val currentRootView = currentContext.findViewById<ViewGroup>(android.R.id.content)!!
            currentRootView.addView(primaryAdView)
        })

        val bannerCallbacks = bannerCallbacks
        primaryAdView?.let { bannerAdView ->
            bannerAdView.layoutParams = layoutParams
            bannerAdView.setListener(bannerCallbacks)
            bannerAdView.setRevenueListener(revenueListener)
            // Starting out GONE keeps the banner invisible while it loads, until showBannerAd
            // makes it visible.
            bannerAdView.visibility = View.GONE
        }
    }

    /**
     * Returns true as soon as the load is posted, not when an ad arrives; the result comes through
     * bannerCallbacks. Returns false for a null adUnit, or when an exception such as a null
     * activity is caught and logged.
     */
    fun loadBannerAd(adUnit: AdUnit?): Boolean {
        try {
            val currentContext = AdmonMediationSettings.instance.activity!!
            if (adUnit == null) {
                Logger.d("MultiMediation:", "banner: adUnitId is empty, returning. : $adUnitName" )
                return false
            } else {
                currentContext.runOnUiThread(Runnable {
                    if (primaryAdView == null) {
                        createBannerAdView(adUnit.adUnitId, currentContext)
                    }
                    checkAndSetCeilFloor(adUnit)
                    // With APS banners enabled, the view is handed to MaxMediationAPSBanners for
                    // bidding instead of calling loadAd here.
                    if (MaxMediationAPS.getInstance().isAmazonBannerAdsEnabled && primaryAdView != null) {
                        Logger.d("MultiMediation:", "banner: maxBannerModel: APS enabled, loading APS bids: $adUnitName")
                        primaryAdView?.setPlacement(adUnitName)
                        MaxMediationAPSBanners.getInstance().getAmazonBannerBids(primaryAdView!!)
                    } else {
                        primaryAdView?.setPlacement(adUnitName)
                        primaryAdView?.loadAd()
                    }
                })
                return true
            }
        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }
        return false
    }

    /**
     * Writes the ceiling and floor as extra parameters before the load. For example, ceil type
     * "no_ceil" sends "1000.0" and floor type "no_floor" sends "0.0"; any other type sends the
     * unit's configured CPM string. Exceptions are logged so that the load still proceeds.
     */
    private fun checkAndSetCeilFloor(adUnit: AdUnit) {
        try {
            val ceilValueSet = if (adUnit.getCeilType() == "no_ceil") "1000.0" else adUnit.getCpmCeil()
            val floorValueSet = if (adUnit.getFloorType() == "no_floor") "0.0" else adUnit.getCpmFloor()
            primaryAdView?.setExtraParameter("mCv4b", ceilValueSet)
            primaryAdView?.setExtraParameter("jC7Fp", floorValueSet)
            Logger.d("MultiMediation:", "banner: adUnit:${adUnit.name} FloorValueSet:$floorValueSet CeilValueSet:$ceilValueSet")

        } catch (e: Exception) {
            AdmonMediation.instance.admonConfig.logException(e)
        }

    }

    /**
     * Returns true once the show is posted, which needs both an existing view and isLoaded.
     * shouldAutoRefresh decides whether MAX keeps refreshing the visible banner or holds the
     * current ad.
     */
    fun showBannerAd(shouldAutoRefresh: Boolean): Boolean {
        Logger.d("MultiMediation:", "banner: maxBannerModel: showCall: $adUnitName")
        var isShowCalled = false

        if (primaryAdView != null && isLoaded) {
            try {
                val currentContext = AdmonMediationSettings.instance.activity
                currentContext!!.runOnUiThread(Runnable {
                    try {
                        primaryAdView?.visibility = View.VISIBLE
                        if (shouldAutoRefresh )
                            primaryAdView?.startAutoRefresh()
                        else
                            primaryAdView?.stopAutoRefresh()
                    } catch (e: Exception) {
                        AdmonMediation.instance.admonConfig.logException(e)
                    }
                })
                isShowCalled = true
            } catch (e: Exception) {
                AdmonMediation.instance.admonConfig.logException(e)
            }
        }
        return isShowCalled
    }

    /**
     * Hides the view and stops refresh regardless of load state, and needs a current activity to
     * post the change.
     */
    fun hideBannerAd() {
        val currentContext = AdmonMediationSettings.instance.activity
        currentContext!!.runOnUiThread(Runnable {
            primaryAdView?.visibility = View.GONE
            primaryAdView?.stopAutoRefresh()
        })
    }

    /**
     * Each read of this property builds a new listener object; createBannerAdView reads it once
     * per view.
     */
    private val bannerCallbacks: MaxAdViewAdListener
        get() = object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdLoaded $adUnitName")
                // A freshly loaded ad stays hidden with refresh stopped, so only showBannerAd
                // brings it on screen.
                primaryAdView?.visibility = View.GONE
                primaryAdView?.stopAutoRefresh()
                hideBannerAd()
                // Set only after the view is hidden, so a show call cannot reveal the ad before
                // this point.
                isLoaded = true
                val adInfo = MaxFunctionality.getAdInfoFromAdObj(ad)
                bannerController.onAdLoaded(adUnitName, adInfo, ad.revenue)
            }

            override fun onAdDisplayed(ad: MaxAd) {
                Logger.d("MultiMediation:", "maxBannerModel: onAdDisplayed:")
                isCurrentlyBeingShown = true
                val adInfo = MaxFunctionality.getAdInfoFromAdObj(ad)
                bannerController.onAdImpression(adUnitName, adInfo, ad.revenue)
            }

            override fun onAdHidden(ad: MaxAd) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdHidden")
                isCurrentlyBeingShown = false
                bannerController.onAdClosed(adUnitName)
            }

            override fun onAdClicked(ad: MaxAd) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdClicked")
                bannerController.onAdClicked(adUnitName)
            }

            // Clearing the flag makes showBannerAd return false until a later load succeeds.
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdLoadFailed: $adUnitName error:${error.message}")
                isLoaded = false
                bannerController.onAdFailedToLoad(adUnitName, error.message)
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                try {
                    Logger.d("MultiMediation:", "max: banner: onAdDisplayFailed: ${error.message}")
                    bannerController.onAdDisplayFailed(adUnitName, error.message)
                } catch (e: Exception) {
                    AdmonMediation.instance.admonConfig.logException(e)
                }
            }

            override fun onAdExpanded(ad: MaxAd) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdExpanded")
                val adInfo = MaxFunctionality.getAdInfoFromAdObj(ad)
                bannerController.onAdOpened(adUnitName, adInfo)
            }

            // Both collapse and hide report onAdClosed to the controller and clear the shown flag.
            override fun onAdCollapsed(ad: MaxAd) {
                Logger.d("MultiMediation:", "banner: maxBannerModel: onAdCollapsed")
                isCurrentlyBeingShown = false
                bannerController.onAdClosed(adUnitName)
            }
        }

}

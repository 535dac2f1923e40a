/*
 * Manages one AdMob banner slot for a single ad unit name, keeping up to two AdView instances in a
 * shared FrameLayout so that a different ad unit can load in a secondary view while the primary
 * one is on screen. loadBannerAd works on the UI thread to reuse, replace or add a view and then
 * sends the request. The shared AdListener promotes a loaded secondary view to primary, sets
 * isLoaded and reports to bannerController. showBannerAd and hideBannerAd only toggle visibility
 * and pause or resume the views, and showing needs a prior onAdLoaded.
 */
package `in`.mellavo.admon.adSources.admob.banners

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.adSources.admob.AdmobFunctionality
import `in`.mellavo.admon.model.adUnitModel.AdUnit
import `in`.mellavo.admon.multiMediation.MultiMediationDecisionMaker
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger

private const val TAG = "MultiMediation:"

class AdmobBannerModel(
    private val bannerController: AdmobBannerController,
    private val adUnitName: String
) {
    /**
     * The view that showBannerAd displays and whose responseInfo supplies the ad data in every
     * callback. It is read on the caller's thread and written on the UI thread.
     */
    @Volatile
    private var primaryAdView: AdView? = null

    /**
     * Holds a view that loads a different ad unit while the primary is in display; onAdLoaded
     * promotes it to primary and clears this field.
     */
    @Volatile
    private var secondaryAdView: AdView? = null
    /**
     * Set true by onAdLoaded and false on a load failure or when the primary view is recreated;
     * showBannerAd checks it.
     */
    private var isLoaded = false
    private var bannerWidth: Int
    private var revenueListener: OnPaidEventListener? = null
    private var bannerCallbacks: AdListener? = null


    init {
        // Width in dp passed to the anchored adaptive size: 728 on tablets, 360 otherwise; the SDK
        // derives the height from it.
        bannerWidth = if (AndroidDeviceUtil.isTablet) {
            728
        } else 360
    }

    fun isBannerLoaded(): Boolean {
        return isLoaded
    }

    private fun getSharedContainer(): FrameLayout? = AdmobFunctionality.Companion.getSharedBannerContainer()

    private fun createAndAddAdView(
        secondaryView: Boolean,
        adUnitId: String?,
        bannerCallbacks: AdListener?
    ) {
        // With no activity nothing is created, so the caller reads the slot field unchanged and
        // may find it null.
        val activity = AdmonMediationSettings.Companion.instance.activity ?: return

        val container = getSharedContainer() ?: run {
            Logger.d(TAG, "banner: admobBannerModel: failed to get shared container")
            return
        }

        // Destroys the view already in the chosen slot first, so each slot has at most one view in
        // the container.
        cleanupExistingAdView(if (secondaryView) secondaryAdView else primaryAdView)

        val adView = createAdView(activity, adUnitId, bannerCallbacks)

        container.addView(adView)

        if (secondaryView) {
            secondaryAdView = adView
        } else {
            primaryAdView = adView
        }

        Logger.d(TAG, "banner: admobBannerModel: view created and added to shared container")
    }

    /**
     * Detaches the old view in order: hide, drop the revenue listener, pause, remove from its
     * parent, then destroy. A null view is ignored.
     */
    private fun cleanupExistingAdView(adView: AdView?) {
        adView?.let {
            it.visibility = View.GONE
            it.setOnPaidEventListener(null)
            it.pause()
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()

            System.gc()
        }
    }

    private fun createAdView(
        context: Context,
        adUnitId: String?,
        bannerCallbacks: AdListener?
    ): AdView {
        return AdView(context).apply {
            this.adUnitId = adUnitId
            this.setAdSize(
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context,
                    bannerWidth
                )
            )
            this.adListener = bannerCallbacks
            // New views start hidden so that a finished load does not show anything until
            // showBannerAd.
            visibility = View.GONE
        }
    }

    /**
     * Returns true once the UI work is posted, not when the ad loads; the result arrives later
     * through getBannerCallbacks. It returns false only with no activity, a null adUnit, or an
     * exception while posting.
     */
    fun loadBannerAd(adUnit: AdUnit?): Boolean {
        try {
            val activity = AdmonMediationSettings.Companion.instance.activity ?: return false
            if (adUnit == null) {
                Logger.d(TAG, "banner: adUnitId is empty, returning. : $adUnitName")
                return false
            }
            activity.runOnUiThread {
                // Picks the target view: no primary creates one; the same adUnitId reloads the
                // existing primary; a different ID goes to a secondary view if this slot is on
                // screen, and otherwise replaces the primary.
                val adView: AdView? = if (primaryAdView == null) {
                    Logger.d(TAG, "banner: primaryAdView is null, creating primary adView")
                    createAndAddAdView(false, adUnit.adUnitId, getBannerCallbacks())
                    primaryAdView
                } else if (adUnit.adUnitId == primaryAdView!!.adUnitId) {
                    Logger.d(TAG, "banner: primaryAdView has same adUnitId, reUsing the same view.")
                    primaryAdView
                } else {
                    Logger.d(TAG, "banner: primaryAdView has different ID, checking show status.")
                    // Asks the controller which ad unit name is currently shown, so a visible
                    // primary is not destroyed mid-display.
                    if (MultiMediationDecisionMaker.Companion.instance.bannerController.getAdUnitNameInView() == adUnitName) {
                        Logger.d(
                            TAG,
                            "banner: primaryAdView is currently in display, creating secondary adView."
                        )
                        createAndAddAdView(true, adUnit.adUnitId, getBannerCallbacks())
                        secondaryAdView
                    } else {
                        Logger.d(
                            TAG,
                            "banner: primaryAdView is NOT  in display, re-creating primary adView with different ID"
                        )
                        // The old primary and its ad are destroyed below, so showing must wait for
                        // the new view's onAdLoaded.
                        isLoaded = false
                        createAndAddAdView(false, adUnit.adUnitId, getBannerCallbacks())
                        primaryAdView
                    }
                }

                // Each request carries this unit's cpmFloor and name through the shared
                // consent-aware builder.
                val adRequest = AdmobFunctionality.Companion.createAdRequestWithConsentParams(adUnit.cpmFloor, adUnitName).build()

                // Load the new ad
                adView?.let {
                    Logger.d(TAG, "banner: sending load request for adUnitId: " + it.adUnitId)
                    it.loadAd(adRequest)
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Exception occurred", e)
            return false
        }
        return true
    }

    fun showBannerAd(): Boolean {
        Logger.d(TAG, "banner: admobAdModel: showCall: $adUnitName")
        // Refuses to show until a load has succeeded; the secondary view is never shown directly.
        if (primaryAdView == null || !isLoaded) {
            return false
        }
        try {
            val activity = AdmonMediationSettings.Companion.instance.activity
            // A null activity throws here, and the outer catch turns that into false.
            activity!!.runOnUiThread {
                try {
                    // The shared container must be visible as well for the banner to appear.
                    getSharedContainer()?.visibility = View.VISIBLE
                    primaryAdView?.visibility = View.VISIBLE
                    primaryAdView?.resume()
                } catch (e: Exception) {
                    Logger.e(TAG, "Exception occurred", e)
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Exception occurred", e)
            return false
        }
        return true
    }

    /**
     * Leaves the container's visibility and isLoaded unchanged, so a later showBannerAd can show
     * the same ad again. Unlike showBannerAd, a null activity is not caught here.
     */
    fun hideBannerAd() {
        val activity = AdmonMediationSettings.Companion.instance.activity
        activity!!.runOnUiThread {
            primaryAdView?.visibility = View.GONE
            secondaryAdView?.visibility = View.GONE
            primaryAdView?.pause()
            secondaryAdView?.pause()
        }
    }

    /**
     * Lazily builds one listener shared by every AdView this model creates. The callbacks cannot
     * tell which view fired, so they always read primaryAdView.
     */
    private fun getBannerCallbacks(): AdListener {
        if (bannerCallbacks == null) {
            bannerCallbacks = object : AdListener() {
                override fun onAdLoaded() {
                    Logger.d(TAG, "banner: admobAdModel: onAdLoaded $adUnitName")
                    val activity = AdmonMediationSettings.Companion.instance.activity
                    activity!!.runOnUiThread {
                        try {
                            // A freshly loaded secondary view replaces the primary one
                            if (secondaryAdView?.responseInfo != null) {
                                cleanupExistingAdView(primaryAdView)
                                primaryAdView = secondaryAdView
                                secondaryAdView = null
                            }
                            // The loaded view stays hidden and paused until showBannerAd resumes
                            // it.
                            primaryAdView?.visibility = View.GONE
                            primaryAdView?.pause()
                        } catch (e: Exception) {
                            Logger.e(TAG, "Exception occurred", e)
                        }
                    }
                    // runOnUiThread runs the block at once only when already on the UI thread.
                    // Otherwise the swap above may happen after these lines read primaryAdView.
                    isLoaded = true

                    val adData = AdmobFunctionality.Companion.getAdInfoFromAdObj(primaryAdView?.responseInfo)

                    // Clears and then sets the listener so that the current primary, including a
                    // newly promoted one, carries the shared revenue listener.
                    primaryAdView?.apply {
                        setOnPaidEventListener(null)
                        setOnPaidEventListener(getRevenueListener())
                    }
                    bannerController.onAdLoaded(adUnitName, adData)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Logger.d(
                        TAG,
                        "banner: admobAdModel: onAdLoadFailed: " + adUnitName + " error:" + error.message + " " + ""
                    )
                    // A failure on either view clears the flag, even when the primary still holds
                    // an earlier ad.
                    isLoaded = false
                    bannerController.onAdFailedToLoad(adUnitName, error.message)
                }

                override fun onAdImpression() {
                    Logger.d(TAG, "admobBannerModel: onAdImpression:")
                    val adData =
                        AdmobFunctionality.Companion.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                    bannerController.onAdImpression(adUnitName, adData)
                }

                override fun onAdOpened() {
                    val adData =
                        AdmobFunctionality.Companion.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                    bannerController.onAdOpened(adUnitName, adData)
                }

                override fun onAdClicked() {
                    Logger.d(TAG, "banner: admobAdModel: onAdClicked")
                    bannerController.onAdClicked(adUnitName)
                }

                override fun onAdClosed() {
                    Logger.d(TAG, "banner: admobAdModel: onAdClosed")
                    bannerController.onAdClosed(adUnitName)
                }
            }
        }
        return bannerCallbacks!!
    }

    /**
     * One lazily created listener is reused across views. The value is converted from micros to
     * currency units, for example 2500 micros becomes 0.0025.
     */
    private fun getRevenueListener(): OnPaidEventListener? {
        if (revenueListener == null) {
            revenueListener = OnPaidEventListener{adValue: AdValue ->
                Logger.d(TAG, "admobBannerModel: adRevenueReceived")
                val adData =
                    AdmobFunctionality.Companion.getAdInfoFromAdObj(primaryAdView?.responseInfo)
                Logger.d(
                    TAG,
                    "banner: admobAdModel: onAdRevenuePaid: adUnitId is: " + primaryAdView?.adUnitId
                )

                Logger.d(
                    TAG,
                    "admobBannerModel: adRevenueReceived value:" + adValue.valueMicros + " " + adValue.currencyCode + " " + adValue.precisionType
                )
                bannerController.onRevenuePaid(
                    adUnitName,
                    adValue.valueMicros / 1000000.0,
                    adData
                )
            }
        }
        return revenueListener
    }
}

package `in`.mellavo.admon.feature.customAdapter.adTypeListeners

import android.os.Bundle
import android.view.View
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import `in`.mellavo.admon.util.Logger
import kotlin.jvm.JvmStatic
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaBannerAdListener as EcaBannerAdListenerInterface

/**
 * Listener class for handling banner ad events in the ECA adapter.
 * 
 * This class implements the EcaBannerAdListener interface and provides a bridge 
 * between banner ad events and the AppLovin Max or AdMob mediation banner callbacks.
 */
object EcaBannerAdListener : EcaBannerAdListenerInterface {
    /**
     * Both mediation paths share this one object, so only the listener set by the last
     * getBannerAdListener call receives events. Each overload clears the other path's callbacks so
     * that no event reaches both Max and AdMob.
     */
    private var admobLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>? = null
    private var admobBannerAdCallback: MediationBannerAdCallback? = null
    private var admobBannerCallback: ((View) -> Unit)? = null
    
    /**
     * Volatile, so a listener swapped on one thread is seen by callbacks that run on another
     * thread.
     */
    @Volatile
    private var maxAdViewListener: MaxAdViewAdapterListener? = null
    
    /**
     * Creates a banner listener for AppLovin Max mediation
     *
     * @param listener The AppLovin Max AdViewAdapterListener
     * @return EcaBannerAdListener instance
     */
    @JvmStatic
    fun getBannerAdListener(listener: MaxAdViewAdapterListener?): EcaBannerAdListener {
        Logger.d("customAdapter: ", "ECA: Banner: getBannerAdListener for Max mediation")
        // This also resets admobBannerAdCallback, so AdMob impressions and clicks stop until
        // setAdmobBannerAdCallback is called again.
        maxAdViewListener = listener
        // Clear AdMob callbacks
        admobLoadCallback = null
        admobBannerAdCallback = null
        admobBannerCallback = null
        return this
    }
    /**
     * Creates a banner listener for AdMob mediation
     * 
     * @param loadCallback The AdMob mediation ad load callback
     * @param admobCallback Function that will be called when the banner view is loaded
     * @return EcaBannerAdListener instance
     */
    @JvmStatic
    fun getBannerAdListener(
        loadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
        admobCallback: (View) -> Unit
    ): EcaBannerAdListener {
        Logger.d("customAdapter: ", "ECA: Banner: getBannerAdListener for AdMob mediation")
        // admobBannerAdCallback is left as it was here. It is set only through
        // setAdmobBannerAdCallback.
        admobLoadCallback = loadCallback
        admobBannerCallback = admobCallback
        // Clear MAX callbacks
        maxAdViewListener = null
        return this
    }


    /**
     * Called when a banner is loaded
     */
    override fun onAdViewAdLoaded(view: Any?, extraInfo: Map<String, String>?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdLoaded")
        // A null or non-View result is reported as a load failure with code -5001 to whichever
        // side is registered, instead of being forwarded.
        if (view == null || view !is View) {
            maxAdViewListener?.onAdViewAdLoadFailed(MaxAdapterError(-5001))
            admobLoadCallback?.onFailure(AdError(
                -5001,
                "Invalid view",
                "ADMON"
            ))
            return
        }
        
        // Convert map to bundle if extraInfo is provided
        if (extraInfo != null && extraInfo.isNotEmpty()) {
            val bundle = android.os.Bundle()
            extraInfo.forEach { (key, value) ->
                bundle.putString(key, value)
            }
            maxAdViewListener?.onAdViewAdLoaded(view, bundle)
        } else {
            maxAdViewListener?.onAdViewAdLoaded(view)
        }
        
        // Call the AdMob view callback if available
        admobBannerCallback?.invoke(view)
    }

    /**
     * Called when a banner fails to load
     */
    override fun onAdViewAdLoadFailed(errorCode: Int) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdLoadFailed with errorCode: $errorCode")
        maxAdViewListener?.onAdViewAdLoadFailed(MaxAdapterError(errorCode))
        admobLoadCallback?.onFailure(AdError(
            errorCode,
            "Failed to load banner ad",
            "ADMON"
        ))
    }

    /**
     * Called when a banner is displayed
     */
    override fun onAdViewAdDisplayed() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayed")
        maxAdViewListener?.onAdViewAdDisplayed()
        // This is a no-op until setAdmobBannerAdCallback supplies a callback. The same holds for
        // every other AdMob event below.
        admobBannerAdCallback?.reportAdImpression()
    }
    
    /**
     * Called when a banner is displayed with bundle data
     */
    fun onAdViewAdDisplayed(bundle: android.os.Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayed with bundle")
        if (bundle != null) {
            maxAdViewListener?.onAdViewAdDisplayed(bundle)
        } else {
            maxAdViewListener?.onAdViewAdDisplayed()
        }
        admobBannerAdCallback?.reportAdImpression()
    }

    /**
     * Called when a banner failed to display
     */
    override fun onAdViewAdDisplayFailed(errorCode: Int) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayFailed with errorCode: $errorCode")
        // Display failures go only to Max, because the AdMob callbacks take no such event.
        maxAdViewListener?.onAdViewAdDisplayFailed(MaxAdapterError(errorCode))
    }
    
    /**
     * Called when a banner failed to display with bundle data
     */
    fun onAdViewAdDisplayFailed(errorCode: Int, bundle: android.os.Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdDisplayFailed with errorCode: $errorCode and bundle")
        if (bundle != null) {
            maxAdViewListener?.onAdViewAdDisplayFailed(MaxAdapterError(errorCode), bundle)
        } else {
            maxAdViewListener?.onAdViewAdDisplayFailed(MaxAdapterError(errorCode))
        }
    }

    /**
     * Called when a banner is clicked
     */
    override fun onAdViewAdClicked() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdClicked")
        maxAdViewListener?.onAdViewAdClicked()
        // One click is reported to AdMob as click, opened and left-application, in that order.
        admobBannerAdCallback?.reportAdClicked()
        admobBannerAdCallback?.onAdOpened()
        admobBannerAdCallback?.onAdLeftApplication()
    }
    
    /**
     * Called when a banner is clicked with bundle data
     */
    fun onAdViewAdClicked(bundle: android.os.Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdClicked with bundle")
        if (bundle != null) {
            maxAdViewListener?.onAdViewAdClicked(bundle)
        } else {
            maxAdViewListener?.onAdViewAdClicked()
        }
        admobBannerAdCallback?.reportAdClicked()
        admobBannerAdCallback?.onAdOpened()
        admobBannerAdCallback?.onAdLeftApplication()
    }

    /**
     * Called when a banner is expanded
     */
    fun onAdViewAdExpanded() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdExpanded")
        maxAdViewListener?.onAdViewAdExpanded()
        // An expand maps to onAdOpened. A collapse or hide maps to onAdClosed.
        admobBannerAdCallback?.onAdOpened()
    }
    
    /**
     * Called when a banner is expanded with bundle data
     */
    fun onAdViewAdExpanded(bundle: android.os.Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdExpanded with bundle")
        if (bundle != null) {
            maxAdViewListener?.onAdViewAdExpanded(bundle)
        } else {
            maxAdViewListener?.onAdViewAdExpanded()
        }
        admobBannerAdCallback?.onAdOpened()
    }

    /**
     * Called when a banner is collapsed
     */
    fun onAdViewAdCollapsed() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdCollapsed")
        maxAdViewListener?.onAdViewAdCollapsed()
        admobBannerAdCallback?.onAdClosed()
    }
    
    /**
     * Called when a banner is collapsed with bundle data
     */
    fun onAdViewAdCollapsed(bundle: android.os.Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdCollapsed with bundle")
        if (bundle != null) {
            maxAdViewListener?.onAdViewAdCollapsed(bundle)
        } else {
            maxAdViewListener?.onAdViewAdCollapsed()
        }
        admobBannerAdCallback?.onAdClosed()
    }

    /**
     * Called when a banner is hidden
     */
    override fun onAdViewAdHidden() {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdHidden")
        maxAdViewListener?.onAdViewAdHidden()
        admobBannerAdCallback?.onAdClosed()
    }
    
    /**
     * Called when a banner is hidden with bundle data
     */
    fun onAdViewAdHidden(bundle: android.os.Bundle?) {
        Logger.d("customAdapter: ", "ECA: Banner: onAdViewAdHidden with bundle")
        if (bundle != null) {
            maxAdViewListener?.onAdViewAdHidden(bundle)
        } else {
            maxAdViewListener?.onAdViewAdHidden()
        }
        admobBannerAdCallback?.onAdClosed()
    }

    /**
     * Sets the MediationBannerAdCallback
     */
    fun setAdmobBannerAdCallback(callback: MediationBannerAdCallback?) {
        // Pass null to stop AdMob display and click reporting without touching the load callbacks.
        this.admobBannerAdCallback = callback
    }
}

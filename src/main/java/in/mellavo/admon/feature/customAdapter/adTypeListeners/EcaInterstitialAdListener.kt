/*
 * Relays interstitial ad lifecycle events to whichever mediation side is bound: an AppLovin MAX
 * adapter listener, or an AdMob load callback paired with its MediationInterstitialAd. One of the
 * two getInterstitialAdListener overloads must run before events arrive, because every forward
 * reads the stored fields. A load event hands the stored ad to the AdMob load callback, and the
 * MediationInterstitialAdCallback it returns is kept for the later display, click, hide and
 * show-failure events. Map and Bundle extras reach only MAX; AdMob never receives them.
 */
package `in`.mellavo.admon.feature.customAdapter.adTypeListeners

import android.os.Bundle

import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback

import `in`.mellavo.admon.util.Logger

import kotlin.jvm.JvmStatic

/**
 * A singleton, so every caller shares these fields; binding a new listener replaces the previous
 * one rather than adding to it.
 */
object EcaInterstitialAdListener :
    `in`.mellavo.admon.feature.customAdapter.interfaces.EcaInterstitialAdListener {
    private const val TAG = "customAdapter: "

    /**
     * Null while bound for AdMob; every MAX forward uses a null-checked call, so MAX events are
     * then skipped.
     */
    @Volatile private var maxInterstitialListener: MaxInterstitialAdapterListener? = null
    private var admobLoadCallback:
        MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>? =
        null
    /**
     * Assigned only from onSuccess in the load handlers, so it stays null until a load succeeds;
     * display, click, hide and show-failure events before that reach no AdMob callback.
     */
    private var admobInterstitialAdCallback: MediationInterstitialAdCallback? = null
    private var admobMediationInterstitialAd: MediationInterstitialAd? = null

    @JvmStatic
    fun getInterstitialAdListener(
        listener: MaxInterstitialAdapterListener?,
    ): EcaInterstitialAdListener {
        Logger.d(TAG, "ECA: Interstitial: getInterstitialAdListener for Max mediation")
        // Clears all three AdMob fields so a stale AdMob binding cannot also receive events meant
        // for MAX.
        this.maxInterstitialListener = listener
        this.admobLoadCallback = null
        this.admobInterstitialAdCallback = null
        this.admobMediationInterstitialAd = null
        return this
    }

    @JvmStatic
    fun getInterstitialAdListener(
        mediationInterstitialAd: MediationInterstitialAd?,
        loadCallback:
            MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>,
    ): EcaInterstitialAdListener {
        Logger.d(TAG, "ECA: Interstitial: getInterstitialAdListener for AdMob mediation")
        this.admobMediationInterstitialAd = mediationInterstitialAd
        this.admobLoadCallback = loadCallback
        // Only the MAX listener is cleared here; any admobInterstitialAdCallback from an earlier
        // load stays in place until the next successful load overwrites it.
        this.maxInterstitialListener = null
        return this
    }

    /**
     * Each map entry is copied as a string, so {"k":"v"} becomes a Bundle holding "k" → "v". A
     * null or empty map uses the no-argument MAX call instead of an empty Bundle.
     */
    override fun onInterstitialAdLoaded(extraInfo: Map<String, String>?) {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdLoaded")
        if (extraInfo != null && !extraInfo.isEmpty()) {
            val bundle = Bundle()
            for ((key, value) in extraInfo) {
                bundle.putString(key, value)
            }
            maxInterstitialListener?.onInterstitialAdLoaded(bundle)
        } else {
            maxInterstitialListener?.onInterstitialAdLoaded()
        }

        // Forward to AdMob callback
        if (admobMediationInterstitialAd != null) {
            // The null check just above is what keeps the !! from throwing. Each repeated load
            // event calls onSuccess again and replaces the stored ad callback.
            admobLoadCallback?.let {
                admobInterstitialAdCallback = it.onSuccess(admobMediationInterstitialAd!!)
            }
        }
    }

    fun onInterstitialAdLoaded() {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdLoaded")
        maxInterstitialListener?.onInterstitialAdLoaded()

        // Forward to AdMob callback
        if (admobMediationInterstitialAd != null) {
            admobLoadCallback?.let {
                admobInterstitialAdCallback = it.onSuccess(admobMediationInterstitialAd!!)
            }
        }
    }

    /**
     * A null bundle falls back to the no-argument MAX call. The AdMob forwarding is identical to
     * the other load overloads.
     */
    fun onInterstitialAdLoaded(bundle: Bundle?) {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdLoaded with bundle")
        if (bundle != null) {
            maxInterstitialListener?.onInterstitialAdLoaded(bundle)
        } else {
            maxInterstitialListener?.onInterstitialAdLoaded()
        }

        // Forward to AdMob callback
        if (admobMediationInterstitialAd != null) {
            admobLoadCallback?.let {
                admobInterstitialAdCallback = it.onSuccess(admobMediationInterstitialAd!!)
            }
        }
    }

    /**
     * The same integer code reaches both sides: MAX gets it as a MaxAdapterError, and AdMob gets
     * an AdError in the "ADMON" domain. No field is cleared, so the bindings remain in place.
     */
    override fun onInterstitialAdLoadFailed(errorCode: Int) {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdLoadFailed with errorCode: $errorCode")
        maxInterstitialListener?.onInterstitialAdLoadFailed(MaxAdapterError(errorCode))

        // Forward to AdMob callback
        admobLoadCallback?.onFailure(AdError(errorCode, "Failed to load interstitial ad", "ADMON"))
    }

    /**
     * AdMob is sent reportAdImpression before onAdOpened. Both calls are skipped if no load has
     * succeeded.
     */
    override fun onInterstitialAdDisplayed(extraInfo: Map<String, String>?) {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdDisplayed")
        if (extraInfo != null && !extraInfo.isEmpty()) {
            val bundle = Bundle()
            for ((key, value) in extraInfo) {
                bundle.putString(key, value)
            }
            maxInterstitialListener?.onInterstitialAdDisplayed(bundle)
        } else {
            maxInterstitialListener?.onInterstitialAdDisplayed()
        }

        // Forward to AdMob callback
        admobInterstitialAdCallback?.reportAdImpression()
        admobInterstitialAdCallback?.onAdOpened()
    }

    /**
     * Same AdMob sequence as the map overload, but with no extras for MAX.
     */
    fun onInterstitialAdDisplayed() {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdDisplayed")
        maxInterstitialListener?.onInterstitialAdDisplayed()

        // Forward to AdMob callback
        admobInterstitialAdCallback?.reportAdImpression()
        admobInterstitialAdCallback?.onAdOpened()
    }

    /**
     * A null bundle falls back to the no-argument MAX call.
     */
    fun onInterstitialAdDisplayed(bundle: Bundle?) {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdDisplayed with bundle")
        if (bundle != null) {
            maxInterstitialListener?.onInterstitialAdDisplayed(bundle)
        } else {
            maxInterstitialListener?.onInterstitialAdDisplayed()
        }

        // Forward to AdMob callback
        admobInterstitialAdCallback?.reportAdImpression()
        admobInterstitialAdCallback?.onAdOpened()
    }

    /**
     * A click maps to reportAdClicked on AdMob; nothing on the MAX side carries extras here.
     */
    override fun onInterstitialAdClicked() {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdClicked")
        maxInterstitialListener?.onInterstitialAdClicked()

        // Forward to AdMob callback
        admobInterstitialAdCallback?.reportAdClicked()
    }

    /**
     * A null bundle falls back to the no-argument MAX click call.
     */
    fun onInterstitialAdClicked(bundle: Bundle?) {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdClicked with bundle")
        if (bundle != null) {
            maxInterstitialListener?.onInterstitialAdClicked(bundle)
        } else {
            maxInterstitialListener?.onInterstitialAdClicked()
        }

        // Forward to AdMob callback
        admobInterstitialAdCallback?.reportAdClicked()
    }

    /**
     * Hiding maps to onAdClosed. The bindings are kept afterwards, so they persist until the next
     * getInterstitialAdListener call.
     */
    override fun onInterstitialAdHidden() {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdHidden")
        maxInterstitialListener?.onInterstitialAdHidden()

        // Forward to AdMob callback
        admobInterstitialAdCallback?.onAdClosed()
    }

    /**
     * A null bundle falls back to the no-argument MAX hidden call.
     */
    fun onInterstitialAdHidden(bundle: Bundle?) {
        Logger.d(TAG, "ECA: Interstitial: onInterstitialAdHidden with bundle")
        if (bundle != null) {
            maxInterstitialListener?.onInterstitialAdHidden(bundle)
        } else {
            maxInterstitialListener?.onInterstitialAdHidden()
        }

        // Forward to AdMob callback
        admobInterstitialAdCallback?.onAdClosed()
    }

    /**
     * A failure to show reaches AdMob through the ad callback, not the load callback, so it only
     * arrives after a successful load.
     */
    override fun onInterstitialAdDisplayFailed(errorCode: Int) {
        Logger.d(
            TAG,
            "ECA: Interstitial: onInterstitialAdDisplayFailed with errorCode: $errorCode",
        )
        maxInterstitialListener?.onInterstitialAdDisplayFailed(MaxAdapterError(errorCode))

        // Forward to AdMob callback
        admobInterstitialAdCallback?.onAdFailedToShow(
            AdError(errorCode, "Failed to show interstitial ad", "ADMON")
        )
    }

    /**
     * With a non-null bundle, MAX receives the error together with the bundle; AdMob receives the
     * same AdError either way.
     */
    fun onInterstitialAdDisplayFailed(errorCode: Int, bundle: Bundle?) {
        Logger.d(
            TAG,
            "ECA: Interstitial: onInterstitialAdDisplayFailed with errorCode: $errorCode and bundle",
        )
        if (bundle != null) {
            maxInterstitialListener?.onInterstitialAdDisplayFailed(
                MaxAdapterError(errorCode),
                bundle,
            )
        } else {
            maxInterstitialListener?.onInterstitialAdDisplayFailed(MaxAdapterError(errorCode))
        }

        // Forward to AdMob callback
        admobInterstitialAdCallback?.onAdFailedToShow(
            AdError(errorCode, "Failed to show interstitial ad", "ADMON")
        )
    }
}

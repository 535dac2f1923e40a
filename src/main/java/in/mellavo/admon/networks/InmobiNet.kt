/*
 * Connects the InMobi SDK to the mediation layer's NetworkInterface for interstitial and rewarded
 * ads; the banner methods always return false. initialize starts the SDK with a consent object.
 * Each load method refreshes consent and builds a map of floor and auction extras. It then creates
 * and loads an InMobiInterstitial on the UI thread while the calling thread blocks until that
 * block has run. The show methods also switch to the UI thread and report whether show was called
 * on a ready ad. Each ad kind has its own ad object, listener and revenue field, which destroy
 * clears by type, but both kinds share instanceRequestId.
 */
package `in`.mellavo.admon.networks

import com.inmobi.ads.InMobiInterstitial
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class InmobiNet : NetworkInterface {
    /**
     * A new listener is created on each load and kept here so that destroy can clear its
     * callbacks.
     */
    private var interstitialListener: ImInterstitialListener? = null
    private var rewardedListener: ImRewardedListener? = null

    /**
     * The ad is assigned inside runOnUiThread and read from the calling thread, so the field is
     * volatile to make the new reference visible once the blocking wait ends.
     */
    @Volatile
    private var interstitialAd: InMobiInterstitial? = null

    @Volatile
    private var rewardedAd: InMobiInterstitial? = null

    /**
     * Both interstitial and rewarded loads share this field, so the latest load of either kind
     * overwrites it. Any destroy call sets it back to -1.
     */
    var instanceRequestId = -1

    /**
     * getRevenue reads these fields and destroy sets them to 0.0. This class assigns no other
     * value.
     */
    var itLoadedRevenue = 0.0
    var rvLoadedRevenue = 0.0

    override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
        try {
            // When the SDK is already up, the callback fires at once with "im", so the caller gets
            // the same signal as after a new init.
            if (isInitialized) {
                Logger.d("PostBid:", "Inmobi: already initialized")
                networkCallbacks.onSdkInitialized("im")
                return true
            }
            Logger.d("PostBid:", "Inmobi: initializing now")
            // Init runs asynchronously, so the method returns true once the call is made.
            // onSdkInitialized is sent only from the listener on success; an error is only logged.
            InMobiSdk.init(
                AdmonMediationSettings.getInstance().activity,
                "YOUR_INMOBI_ACCOUNT_ID",
                getConsentObject(),
                object : SdkInitializationListener {
                    override fun onInitializationComplete(error: Error?) {
                        if (error != null) {
                            Logger.d("PostBid:", "Inmobi: Initializing failed")
                        } else {
                            Logger.d("PostBid:", "Inmobi: Initializing success")
                            networkCallbacks.onSdkInitialized("im")
                        }
                    }
                })
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    override fun loadBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    override fun showBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    override fun loadInterstitialAd(
        networkPlacementId: String,
        requestFloor: Double,
        requestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            // Loads are refused until the SDK reports that it is initialized, so the init callback
            // must have completed first.
            if (!isInitialized) {
                Logger.d("PostBid:", "Inmobi: interstitial: load: SDK not initialized, returning")
                return false
            }
            Logger.d("PostBid:", "Inmobi: interstitial: load: sending load call.")
            instanceRequestId = requestId
            // Consent is read again and passed to the SDK before every load, so this request uses
            // the app's current consent state.
            InMobiSdk.setPartnerGDPRConsent(getConsentObject())
            val extras = HashMap<String, String>()
            // The floor is multiplied by 1000 and then converted to text by
            // MediationUtil.toNonScientificString. For example, a requestFloor of 0.0025 becomes
            // 2.5.
            extras["floor_price"] = MediationUtil.toNonScientificString(requestFloor * 1000)
            extras["auction_type"] = "2"
            // Block until the ad has been created and loaded on the UI thread
            runBlocking {
                // With no activity, the coroutine resumes with an IllegalStateException.
                // runBlocking rethrows it into the catch below, so the method returns false.
                suspendCancellableCoroutine<Unit> { cont ->
                    AdmonMediationSettings.getInstance().activity?.runOnUiThread {
                        // The placement id is parsed with toLong, so it must be numeric. Each load
                        // replaces the previous ad object and listener, and the listener receives
                        // this instance.
                        interstitialAd = InMobiInterstitial(
                            AdmonMediationSettings.getInstance().activity!!,
                            networkPlacementId.toLong(),
                            getInterstitialListener(networkPlacementId, networkCallbacks)
                        )
                        interstitialAd!!.setExtras(extras)
                        interstitialAd!!.load()
                        // The coroutine resumes as soon as load() has been called, not when
                        // loading finishes. A true return means only that the request was sent;
                        // the result comes through the listener.
                        cont.resume(Unit)
                    } ?: cont.resumeWithException(IllegalStateException("No activity available"))
                }
            }

            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        try {
            if (!isInitialized) {
                Logger.d("PostBid:", "Inmobi: interstitial: show: SDK not initialized, returning")
                return false
            }
            Logger.d("PostBid:", "Inmobi: interstitial: show: sending show call.")
            // This flag is written on the UI thread and read after runBlocking returns. The
            // suspension makes sure the write happens before the read.
            var adDisplaying = false
            runBlocking {
                suspendCancellableCoroutine<Unit> { cont ->
                    AdmonMediationSettings.getInstance().activity?.runOnUiThread {
                        // If there is no ad, or the ad is not ready, nothing is shown and the
                        // method returns false. A missing activity also resumes normally and gives
                        // false.
                        interstitialAd?.let {
                            if (it.isReady) {
                                it.show()
                                adDisplaying = true
                            }
                        }
                        cont.resume(Unit)
                    } ?: cont.resume(Unit)
                }
            }

            if (adDisplaying) return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    override fun loadRewardedAd(
        networkPlacementId: String,
        requestFloor: Double,
        requestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            if (!isInitialized) {
                Logger.d("PostBid:", "Inmobi: rewarded: load: SDK not initialized, returning")
                return false
            }
            Logger.d(
                "PostBid:",
                "Inmobi: rewarded: load: sending load call. with request floor $requestFloor"
            )
            // This overwrites the request id used by both ad kinds, so a rewarded load replaces an
            // interstitial's id.
            instanceRequestId = requestId
            InMobiSdk.setPartnerGDPRConsent(getConsentObject())
            val extras = HashMap<String, String>()
            extras["floor_price"] = MediationUtil.toNonScientificString(requestFloor * 1000)
            extras["auction_type"] = "2"
            runBlocking {

                suspendCancellableCoroutine<Unit> { cont ->
                    AdmonMediationSettings.getInstance().activity?.runOnUiThread {
                        // Rewarded ads use the same InMobiInterstitial class as interstitials but
                        // are kept in a separate field with their own listener.
                        rewardedAd = InMobiInterstitial(
                            AdmonMediationSettings.getInstance().activity!!,
                            networkPlacementId.toLong(),
                            getRewardedListener(networkPlacementId, networkCallbacks)
                        )
                        rewardedAd!!.setExtras(extras)
                        rewardedAd!!.load()
                        cont.resume(Unit)
                    } ?: cont.resumeWithException(IllegalStateException("No activity available"))
                }
            }

            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    override fun showRewardedAd(networkPlacementId: String): Boolean {
        try {
            if (!isInitialized) {
                Logger.d("PostBid:", "Inmobi: rewarded: show: SDK not initialized, returning")
                return false
            }
            Logger.d("PostBid:", "Inmobi: rewarded: show: sending show call.")
            var adDisplaying = false
            runBlocking {

                suspendCancellableCoroutine<Unit> { cont ->
                    AdmonMediationSettings.getInstance().activity?.runOnUiThread {
                        // Same readiness check as the interstitial path. The flag stays false
                        // unless show() was actually called.
                        rewardedAd?.let {
                            if (it.isReady) {
                                it.show()
                                adDisplaying = true
                            }
                        }
                        cont.resume(Unit)
                    } ?: cont.resume(Unit)
                }
            }

            if (adDisplaying) return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    // adType 1 is interstitial, 3 is rewarded
    override fun getRevenue(adType: Int): Double {
        // Any other ad type returns 0.0.
        return when (adType) {
            1 -> itLoadedRevenue
            3 -> rvLoadedRevenue
            else -> 0.0
        }
    }

    override fun destroy(adType: Int) {
        try {
            when (adType) {
                1 -> {
                    Logger.d(
                        "PostBid:",
                        "Inmobi: interstitial: Destroying Ad."
                    )
                    // The listener's callbacks are set to null before its reference is dropped.
                    // The ad itself is only dereferenced; no SDK destroy call is made.
                    interstitialListener?.setCallbacks(null)
                    interstitialListener = null
                    interstitialAd = null
                    itLoadedRevenue = 0.0
                }
                3 -> {
                    Logger.d(
                        "PostBid:",
                        "Inmobi: rewarded: Destroying Ad."
                    )
                    rewardedListener?.setCallbacks(null)
                    rewardedListener = null
                    rewardedAd = null
                    rvLoadedRevenue = 0.0
                }
            }
            // This runs for every adType, including unknown ones. It resets the shared request id
            // even if the other kind's ad is still held.
            instanceRequestId = -1
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * The loss is only written to the log.
     */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, revenue: Double) {
        Logger.d(
            "PostBid:",
            "Inmobi: sending loss notification for adType: $adType winnerNetwork: $winnerNetwork"
        )
    }

    /**
     * This returns true as soon as an ad object exists, even before it is ready. isAdLoaded below
     * asks the ad for isReady.
     */
    override fun isAdActive(adType: Int): Boolean {
        return when (adType) {
            1 -> (interstitialAd != null)
            3 -> (rewardedAd != null)
            else -> false
        }
    }

    override fun getRequestId(): Int {
        return instanceRequestId
    }

    /**
     * If isReady throws, the exception is logged and the result is false. Any other adType also
     * gives false.
     */
    override fun isAdLoaded(adType: Int): Boolean {
        if (adType == 1) {
            try {
                return interstitialAd?.isReady == true
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        } else if (adType == 3) {
            try {
                return rewardedAd?.isReady == true
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception occurred", e)
            }
        }
        return false
    }

    /**
     * With consent, the object gets partner_gdpr_consent_available true and do-not-sell is set to
     * false. Without consent, the values are reversed. If put throws, the object is still returned
     * without that key.
     */
    private fun getConsentObject(): JSONObject {
        val consentObject = JSONObject()
        try {
            val consent = AdmonMediation.getInstance().admonConfig.hasConsent()
            consentObject.put("partner_gdpr_consent_available", consent)
            InMobiPrivacyCompliance.setDoNotSell(!consent)
        } catch (ex: JSONException) {
            Logger.d("PostBid:", "external inmobi: failed to create consent JSON object: $ex")
        }
        return consentObject
    }

    /**
     * The new listener is stored in the field before it is returned, so destroy can reach the
     * listener of the latest load.
     */
    private fun getInterstitialListener(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface
    ): ImInterstitialListener {
        interstitialListener = ImInterstitialListener(this, networkPlacementId)
        interstitialListener!!.setCallbacks(networkCallbacks)
        return interstitialListener!!
    }

    private fun getRewardedListener(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface
    ): ImRewardedListener {
        rewardedListener = ImRewardedListener(this, networkPlacementId)
        rewardedListener!!.setCallbacks(networkCallbacks)
        return rewardedListener!!
    }

    companion object {
        /**
         * The value is read from the SDK on every access, so it reflects the SDK's state rather
         * than a flag kept by this class.
         */
        val isInitialized: Boolean
            get() = InMobiSdk.isSDKInitialized()
    }
}

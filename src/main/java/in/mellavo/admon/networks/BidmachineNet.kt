/*
 * Adapts the BidMachine SDK to the mediation layer's NetworkInterface for interstitial and
 * rewarded ads. Ad type 1 means interstitial and 3 means rewarded throughout. initialize must
 * succeed first, because every load and show returns false until BidMachine reports itself
 * initialized. A load builds a request with a price floor and a mediation-mode parameter, then
 * creates the ad with a fresh listener that forwards events to the caller's callbacks, and keeps
 * the ad, request and listener in fields. Show, loss notices, readiness checks and destroy all act
 * on those stored objects, and destroy clears them so the next load starts fresh.
 */
package `in`.mellavo.admon.networks

import android.app.Activity
import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.Logger
import io.bidmachine.BidMachine
import io.bidmachine.CustomParams
import io.bidmachine.InitializationCallback
import io.bidmachine.PriceFloorParams
import io.bidmachine.interstitial.InterstitialAd
import io.bidmachine.interstitial.InterstitialListener
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedListener
import io.bidmachine.rewarded.RewardedRequest

class BidmachineNet : NetworkInterface {
    /**
     * Set by loadInterstitialAd and nulled by destroy(1); isAdActive(1) checks only that it is
     * non-null.
     */
    var interstitialAd: InterstitialAd? = null
    /**
     * Kept so showInterstitialAd can report a mediation win, and sendLossNotif a loss, on the same
     * request that was loaded.
     */
    private var interstitialRequest: InterstitialRequest? = null
    /**
     * Held so destroy can detach the caller's callbacks from it before dropping the reference.
     */
    private var interstitialListener: BdInterstitialListener? = null
    /**
     * Both revenues start at 0.0 and are what getRevenue returns; nothing in this class writes
     * them.
     */
    var itLoadedRevenue = 0.0
    var rvLoadedRevenue = 0.0
    var rewardedAd: RewardedAd? = null
    private var rewardedRequest: RewardedRequest? = null
    private var rewardedListener: BdRewardedListener? = null
    /**
     * Request id of the latest load of either ad type. Both types share it, so loading one
     * overwrites the other's id, and destroy resets it to -1 whichever type is destroyed.
     */
    var instanceRequestId = -1

    companion object{
        /**
         * Reads BidMachine's global state on each access, so every instance sees the same value.
         */
        val isInitialized: Boolean
            get() = BidMachine.isInitialized()
    }

    /**
     * Returns true when the SDK is already initialized, reporting that at once, or when
     * initialization has been started; completion then arrives later through
     * BidmachineInitCallback. Returns false when no activity is available or an exception is
     * thrown.
     */
    override fun initialize(networkCallbacks: NetworkCallbackInterface): Boolean {
        // Reports SDK initialization completion to the mediation callbacks
        class BidmachineInitCallback(private val callbacks: NetworkCallbackInterface) :
            InitializationCallback {
            override fun onInitialized() {
                callbacks.onSdkInitialized("bd")
            }
        }
        return try {
            // A repeat call after success reports completion immediately instead of initializing
            // again.
            if (BidMachine.isInitialized()) {
                networkCallbacks.onSdkInitialized("bd")
                return true
            }
            val activity: Activity =
                AdmonMediationSettings.getInstance().getActivity() ?: return false
            // Consent is pushed before initialize and again before every load, so a change in the
            // config's consent reaches the SDK on the next load.
            updateConsentSettings()
            Logger.d("PostBid:", "Bidmachine: initializing now.")
            val sdkId = "YOUR_BIDMACHINE_SOURCE_ID"
            BidMachine.initialize(activity, sdkId, BidmachineInitCallback(networkCallbacks))
            true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
            false
        }
    }

    override fun loadInterstitialAd(
        networkPlacementId: String,
        requestFloor: Double,
        requestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("PostBid:", "Bidmachine: interstitial: load: SDK not initialized, returning.")
                return false
            }
            val activity: Activity =
                AdmonMediationSettings.getInstance().getActivity() ?: return false
            updateConsentSettings()
            Logger.d("PostBid:", "Bidmachine: Interstitial: load: sending load call.")
            // Floor is passed per impression; scaled by 1000 for the SDK
            val priceFloorParams = PriceFloorParams().addPriceFloor(0.01 + requestFloor * 1000)
            val customParams = CustomParams().addParam("mediation_mode", "pdb_psg")
            // Stored before the load starts, so getRequestId reports this request while it is in
            // flight.
            instanceRequestId = requestId
            val builder = InterstitialRequest.Builder()
                .setPriceFloorParams(priceFloorParams)
                .setCustomParams(customParams)
            // Replaces any previous ad, request and listener references; the old ad is not
            // destroyed here.
            interstitialAd = InterstitialAd(activity)
                .setListener(getInterstitialAdListener(networkPlacementId, networkCallbacks))
            interstitialRequest = builder.build()
            interstitialAd!!.load(interstitialRequest)
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    /**
     * Returns true only if the ad can show, has an auction result and has not expired. In every
     * other case it returns false, including when an exception is thrown.
     */
    override fun showInterstitialAd(networkPlacementId: String): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d(
                    "PostBid:",
                    "Bidmachine: interstitial: show: SDK not initialized, returning"
                )
                return false
            }
            if (interstitialAd == null) {
                Logger.d(
                    "PostBid:",
                    "Bidmachine: interstitial: show: interstitialAdInstance is null, returning"
                )
                return false
            }
            Logger.d("PostBid:", "Bidmachine: interstitial: show: sending show call.")
            // The win is reported before the readiness checks, so it is sent even when the ad then
            // turns out not to be showable.
            if (interstitialRequest != null) {
                interstitialRequest!!.notifyMediationWin()
            }
            if (interstitialAd != null && interstitialAd!!.canShow()) {
                val auctionResult = interstitialAd!!.auctionResult
                if (auctionResult != null && !interstitialAd!!.isExpired) {
                    interstitialAd!!.show()
                    return true
                }
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    /**
     * Mirrors loadInterstitialAd for the rewarded fields with the same floor scaling, so
     * requestFloor 0.001 gives 1.01.
     */
    override fun loadRewardedAd(
        networkPlacementId: String,
        requestFloor: Double,
        requestId: Int,
        networkCallbacks: NetworkCallbackInterface
    ): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("PostBid:", "Bidmachine: rewarded: load: SDK not initialized, returning")
                return false
            }
            val activity: Activity =
                AdmonMediationSettings.getInstance().getActivity() ?: return false
            updateConsentSettings()
            Logger.d("PostBid:", "Bidmachine: rewarded: load: sending load call.")
            instanceRequestId = requestId
            // Floor is passed per impression; scaled by 1000 for the SDK
            val priceFloorParams = PriceFloorParams().addPriceFloor(0.01 + requestFloor * 1000)
            val customParams = CustomParams().addParam("mediation_mode", "pdb_psg")
            val builder = RewardedRequest.Builder().setPriceFloorParams(priceFloorParams)
                .setCustomParams(customParams)
            rewardedAd = RewardedAd(activity)
                .setListener(getRewardedAdListener(networkPlacementId, networkCallbacks))
            rewardedRequest = builder.build()
            rewardedAd!!.load(rewardedRequest)
            return true
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    /**
     * Same order as showInterstitialAd: the win notice first, then the canShow, auction result and
     * expiry checks.
     */
    override fun showRewardedAd(networkPlacementId: String): Boolean {
        try {
            if (!BidMachine.isInitialized()) {
                Logger.d("PostBid:", "Bidmachine: rewarded: show: SDK not initialized, returning")
                return false
            }
            if (rewardedAd == null) {
                Logger.d("PostBid:", "Bidmachine: rewarded: show: rewardedAd is null, returning")
                return false
            }
            Logger.d("PostBid:", "Bidmachine: rewarded: show: sending show call.")
            if (rewardedRequest != null) {
                rewardedRequest!!.notifyMediationWin()
            }
            if (rewardedAd != null && rewardedAd!!.canShow()) {
                val auctionResult = rewardedAd!!.auctionResult
                if (auctionResult != null && !rewardedAd!!.isExpired) {
                    rewardedAd!!.show()
                    return true
                }
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    /**
     * Banners are not handled here; both banner calls always return false.
     */
    override fun loadBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    override fun showBannerAd(networkPlacementId: String): Boolean {
        return false
    }

    /**
     * Stricter than isAdActive, because the ad must exist, be showable and have an auction result.
     * Expiry is not checked here, unlike in the show methods. Any adType other than 1 or 3 gives
     * false.
     */
    override fun isAdLoaded(adType: Int): Boolean {
        try {
            if (adType == 1) {
                return interstitialAd != null && interstitialAd!!.canShow() && interstitialAd!!.auctionResult != null
            } else if (adType == 3) {
                return rewardedAd != null && rewardedAd!!.canShow() && rewardedAd!!.auctionResult != null
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
        return false
    }

    /**
     * True as soon as an ad object exists for the type, whether or not it has finished loading.
     */
    override fun isAdActive(adType: Int): Boolean {
        if (adType == 1) {
            return interstitialAd != null
        } else if (adType == 3) {
            return rewardedAd != null
        }
        return false
    }

    /**
     * Gives -1 before any load and after any destroy.
     */
    override fun getRequestId(): Int {
        return instanceRequestId
    }

    /**
     * Reads consent from the mediation config and sends it to the SDK both as the consent config,
     * with no consent string, and as a US privacy string picked from two fixed values.
     */
    private fun updateConsentSettings() {
        val hasConsent = AdmonMediation.getInstance().getAdmonConfig().hasConsent()
        BidMachine.setConsentConfig(hasConsent, null)
        BidMachine.setUSPrivacyString(if (hasConsent) "1YN-" else "1YY-")
    }

    /**
     * Unknown ad types return 0.0.
     */
    override fun getRevenue(adType: Int): Double {
        return when (adType) {
            1 -> itLoadedRevenue
            3 -> rvLoadedRevenue
            else -> 0.0
        }
    }

    /**
     * Destroys the SDK ad and detaches the caller's callbacks from the listener before nulling ad,
     * request and listener. instanceRequestId is reset even for adType values other than 1 or 3.
     */
    override fun destroy(adType: Int) {
        try {
            if (adType == 1) {
                Logger.d("PostBid:", "Bidmachine: interstitial: Destroying Ad.")
                if (interstitialAd != null) {
                    interstitialAd!!.destroy()
                }
                if (interstitialListener != null) {
                    interstitialListener!!.setCallbacks(null)
                }
                interstitialAd = null
                interstitialRequest = null
                interstitialListener = null
            } else if (adType == 3) {
                Logger.d("PostBid:", "Bidmachine: rewarded: Destroying Ad.")
                if (rewardedAd != null) {
                    rewardedAd!!.destroy()
                }
                if (rewardedListener != null) {
                    rewardedListener!!.setCallbacks(null)
                }
                rewardedAd = null
                rewardedRequest = null
                rewardedListener = null
            }
            instanceRequestId = -1
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Reports a loss on the stored request, with the winner's revenue scaled by 1000 to match the
     * load floor, so revenue 0.003 is sent as 3.0. Nothing is sent if no request is stored for
     * that type.
     */
    override fun sendLossNotif(adType: Int, winnerNetwork: String, revenue: Double) {
        try {
            Logger.d(
                "PostBid:",
                "Bidmachine: sending loss notification for adType: $adType winnerNetwork: $winnerNetwork"
            )
            if (adType == 1) {
                if (interstitialRequest != null) {
                    interstitialRequest!!.notifyMediationLoss(winnerNetwork, revenue * 1000)
                }
            } else if (adType == 3) {
                if (rewardedRequest != null) {
                    rewardedRequest!!.notifyMediationLoss(winnerNetwork, revenue * 1000)
                }
            }
        } catch (e: Exception) {
            Logger.e("MultiMediation:", "Exception occurred", e)
        }
    }

    /**
     * Builds a new listener for each load and stores it, so destroy can later clear its callbacks.
     */
    private fun getInterstitialAdListener(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface
    ): InterstitialListener {
        interstitialListener = BdInterstitialListener(this, networkPlacementId)
        interstitialListener!!.setCallbacks(networkCallbacks)
        return interstitialListener!!
    }

    private fun getRewardedAdListener(
        networkPlacementId: String,
        networkCallbacks: NetworkCallbackInterface
    ): RewardedListener {
        rewardedListener = BdRewardedListener(this, networkPlacementId)
        rewardedListener!!.setCallbacks(networkCallbacks)
        return rewardedListener!!
    }
}

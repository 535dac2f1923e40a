/*
 * Wraps one ad network, picked by a short key, for post-bid auctions, and holds up to two network
 * objects so a new interstitial or rewarded ad can load while an earlier one is still loaded. A
 * load goes to the primary object unless that object already holds an ad of that type; in that
 * case it goes to a second object built on demand. A show uses the primary object if it has an ad
 * loaded, else the second, and reports a view through the shared callbacks. When this network
 * loses an auction, one loaded object is chosen (the lower-revenue one if both hold ads), told of
 * the loss, tracked as "destroy" and destroyed. Placement ids come from constant maps keyed by
 * game id and device type, and every request method returns false instead of throwing.
 */
package `in`.mellavo.admon.adSources.postbid.networks

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.adSources.postbid.PostBidAds
import `in`.mellavo.admon.adSources.postbid.adFormats.PbAdModel
import `in`.mellavo.admon.constants.PostBidConstants
import `in`.mellavo.admon.networks.AdmobNet
import `in`.mellavo.admon.networks.BidmachineNet
import `in`.mellavo.admon.networks.InmobiNet
import `in`.mellavo.admon.networks.NetworkInterface
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Both network objects receive this same pbNetworkCallbacks, so results from either one arrive
 * through the callbacks linked to this model in create.
 */
class PbNetworkModel private constructor(
    private val pbNetworkCallbacks: PbNetworkCallbacks,
    private val networkKey: String
) : PbNetworkInterface {

    companion object {

        lateinit var callbacks: PbNetworkCallbacks

        /**
         * Ordering matters: the callbacks must exist before the model that holds them, and they
         * learn their model only after it is built. They are kept local: the interstitial and
         * rewarded models create theirs at the same time on two threads.
         */
        fun create(
            callbackInterface: PbAdModel.NetworkCallbacks,
            networkKey: String
        ): PbNetworkModel {
            val callbacks = PbNetworkCallbacks(callbackInterface)
            val newInstance = PbNetworkModel(callbacks, networkKey)
            callbacks.setNetworkInstance(newInstance, networkKey)
            return newInstance
        }
    }

    /**
     * Built once in init from networkKey. If it is null, every request method exits early with
     * false or does nothing.
     */
    private var primaryNetworkInstance: NetworkInterface? = null
    /**
     * Stays null until a load arrives while the primary already holds an ad of that type. After
     * that it is reused for later overflow loads whatever state it is in.
     */
    private var secondNetworkInstance: NetworkInterface? = null
    /**
     * Set to true here only after a load is accepted (interstitial and rewarded respectively).
     * This class never clears them, and isRequestActive reads them.
     */
    var isItReqActive = false
    var isRvReqActive = false
    var sdkInitCallbackSent = false

    init {
        this.primaryNetworkInstance = getNetworkObjectForKey()
    }

    /**
     * Maps "am", "im" and "bd" to AdmobNet, InmobiNet and BidmachineNet. Any other key gives null,
     * and a constructor that throws is logged and also gives null.
     */
    private fun getNetworkObjectForKey(): NetworkInterface? {
        try {
            return when (networkKey) {
                "am" -> {
                    AdmobNet()
                }

                "im" -> {
                    InmobiNet()
                }

                "bd" -> {
                    BidmachineNet()
                }

                else -> {
                    null
                }
            }
        } catch (ex: Exception) {
            Logger.e("PostBid:", "Exception occurred", ex)
        }
        return null
    }

    /**
     * Only the primary object is initialized. A second object created later by the load methods
     * does not pass through this call.
     */
    fun initialize() {
        val networkInstance = primaryNetworkInstance ?: return
        networkInstance.initialize(pbNetworkCallbacks)
    }

    private fun getNetworkPlacementIdForAdType(adType: Int): String? {
        val placementIdMap = getPlacementIdMapForNetwork() ?: return null
        return placementIdMap[adType]
    }

    /**
     * Builds the lookup key as gameId, underscore, device flag. For example, game id 42 on Android
     * gives "42_0" and elsewhere gives "42_1". Returns that entry of the key's map (ad type to
     * placement id), or null for an unknown key or missing entry.
     */
    fun getPlacementIdMapForNetwork(): MutableMap<Int, String>? {
        val gameId = AdmonMediation.instance.admonConfig.gameId()
        val deviceType = if (MediationUtil.isAndroid()) 0 else 1
        return when (networkKey) {
            "am" -> {
                val key = "$gameId" + "_" + deviceType
                PostBidConstants.PB_ADMOB_PLACEMENT_ID[key]
            }

            "im" -> {
                val key = "$gameId" + "_" + deviceType
                PostBidConstants.PB_INMOBI_PLACEMENT_ID[key]
            }

            "bd" -> {
                val key = "$gameId" + "_" + deviceType
                PostBidConstants.PB_BIDMACHINE_PLACEMENT_ID[key]
            }

            else -> {
                null
            }
        }
    }

    /**
     * Returns true only when the chosen network object accepts the load. A missing primary object,
     * a blank placement id or any exception gives false.
     */
    override fun sendInterLoadRequest(requestFloor: Double, requestId: Int): Boolean {
        try {

            if (primaryNetworkInstance == null) {
                Logger.d("PostBid:", "1: $networkKey: load: primary ad object is null, returning..")
                return false
            }

            val networkPlacementId: String? = getNetworkPlacementIdForAdType(1)
            if (networkPlacementId.isNullOrBlank()) {
                Logger.d("PostBid:", "1: $networkKey: load: invalid network placement id, returning..")
                return false
            }
            var sentLoadRequest = false
            // A loaded but unshown primary ad must not be replaced, so the new request overflows
            // to the second object. If getNetworkObjectForKey returns null there, the !! throws
            // and the catch returns false.
            if (primaryNetworkInstance!!.isAdLoaded(1)) {
                // creating second instance
                if (secondNetworkInstance == null) {
                    Logger.d("PostBid:", "1: $networkKey: Creating second instance.")
                    this.secondNetworkInstance = getNetworkObjectForKey()
                }
                Logger.d("PostBid:", "1: $networkKey: Sending load request to second instance.")
                sentLoadRequest = secondNetworkInstance!!.loadInterstitialAd(
                    networkPlacementId, requestFloor, requestId, pbNetworkCallbacks
                )
            } else {
                Logger.d("PostBid:", "1: $networkKey: sending load request on primary instance")
                sentLoadRequest = primaryNetworkInstance!!.loadInterstitialAd(
                    networkPlacementId, requestFloor, requestId, pbNetworkCallbacks
                )
            }
            // The active flag is only raised on acceptance, so a refused load leaves
            // isRequestActive(1) unchanged.
            if (sentLoadRequest) {
                this.isItReqActive = true
            }
            return sentLoadRequest
        } catch (ex: Exception) {
            Logger.e("PostBid:", "1: $networkKey: Exception in sending load request", ex)
        }
        return false
    }

    /**
     * Prefers the primary object, then the second. If neither has an interstitial loaded, nothing
     * is shown and false is returned.
     */
    override fun sendInterShowRequest(): Boolean {
        try {

            if (primaryNetworkInstance == null) {
                Logger.d("PostBid:", "1: $networkKey: show: primary ad object is null, returning..")
                return false
            }

            val networkPlacementId: String? = getNetworkPlacementIdForAdType(1)
            if (networkPlacementId.isNullOrBlank()) {
                Logger.d("PostBid:", "1: $networkKey: show: invalid network placement id, returning..")
                return false
            }
            var sentShowRequest = false
            if (primaryNetworkInstance!!.isAdLoaded(1)) {
                Logger.d("PostBid:", "1: $networkKey: show: sending request to primary instance.")
                sentShowRequest = primaryNetworkInstance!!.showInterstitialAd(networkPlacementId)
                // View tracking is sent right after the show call, using that object's request id,
                // even if showInterstitialAd returned false.
                pbNetworkCallbacks.sendViewRequestTracking(
                    primaryNetworkInstance!!.getRequestId(),
                    1,
                    networkPlacementId
                )
            } else {
                if (secondNetworkInstance != null && secondNetworkInstance!!.isAdLoaded(1)) {
                    Logger.d("PostBid:", "1: $networkKey: show: sending request to second instance.")
                    sentShowRequest = secondNetworkInstance!!.showInterstitialAd(networkPlacementId)
                    pbNetworkCallbacks.sendViewRequestTracking(
                        secondNetworkInstance!!.getRequestId(),
                        1,
                        networkPlacementId
                    )
                }
            }
            return sentShowRequest
        } catch (ex: Exception) {
            Logger.e("PostBid:", "Exception occurred", ex)
        }
        return false
    }

    /**
     * Same flow as sendInterLoadRequest but for ad type 3. It calls loadRewardedAd and raises
     * isRvReqActive on acceptance.
     */
    override fun sendRewardedLoadRequest(requestFloor: Double, requestId: Int): Boolean {
        try {

            if (primaryNetworkInstance == null) {
                Logger.d("PostBid:", "3: $networkKey: show: primary ad object is null, returning..")
                return false
            }

            val networkPlacementId: String? = getNetworkPlacementIdForAdType(3)
            if (networkPlacementId.isNullOrBlank()) {
                Logger.d("PostBid:", "3: $networkKey: show: invalid network placement id, returning..")
                return false
            }
            var sentLoadRequest = false
            // Overflow to the second object happens exactly as for interstitials, keyed on whether
            // the primary holds a type 3 ad.
            if (primaryNetworkInstance!!.isAdLoaded(3)) {
                // creating second instance
                if (secondNetworkInstance == null) {
                    Logger.d("PostBid:", "3: $networkKey: Creating second instance.")
                    this.secondNetworkInstance = getNetworkObjectForKey()
                }
                Logger.d("PostBid:", "3: $networkKey: Sending load request to second instance.")
                sentLoadRequest = secondNetworkInstance!!.loadRewardedAd(
                    networkPlacementId, requestFloor, requestId, pbNetworkCallbacks
                )
            } else {
                Logger.d("PostBid:", "3: $networkKey: sending load request on primary instance")
                sentLoadRequest = primaryNetworkInstance!!.loadRewardedAd(
                    networkPlacementId, requestFloor, requestId, pbNetworkCallbacks
                )
            }
            if (sentLoadRequest) {
                this.isRvReqActive = true
            }
            return sentLoadRequest
        } catch (ex: Exception) {
            Logger.e("PostBid:", "3: $networkKey: Exception in sending load request", ex)
        }
        return false
    }

    /**
     * Same as sendInterShowRequest for ad type 3. View tracking follows whichever object's
     * showRewardedAd was called.
     */
    override fun sendRewardedShowRequest(): Boolean {
        try {

            if (primaryNetworkInstance == null) {
                Logger.d("PostBid:", "3: $networkKey: show: primary ad object is null, returning..")
                return false
            }

            val networkPlacementId: String? = getNetworkPlacementIdForAdType(3)
            if (networkPlacementId.isNullOrBlank()) {
                Logger.d("PostBid:", "3: $networkKey: show: invalid network placement id, returning..")
                return false
            }
            var sentShowRequest = false
            if (primaryNetworkInstance!!.isAdLoaded(3)) {
                Logger.d("PostBid:", "3: $networkKey: show: sending request to primary instance.")
                sentShowRequest = primaryNetworkInstance!!.showRewardedAd(networkPlacementId)
                pbNetworkCallbacks.sendViewRequestTracking(
                    primaryNetworkInstance!!.getRequestId(),
                    3,
                    networkPlacementId
                )
            } else {
                if (secondNetworkInstance != null && secondNetworkInstance!!.isAdLoaded(3)) {
                    Logger.d("PostBid:", "3: $networkKey: show: sending request to second instance.")
                    sentShowRequest = secondNetworkInstance!!.showRewardedAd(networkPlacementId)
                    pbNetworkCallbacks.sendViewRequestTracking(
                        secondNetworkInstance!!.getRequestId(),
                        3,
                        networkPlacementId
                    )
                }
            }
            return sentShowRequest
        } catch (ex: Exception) {
            Logger.e("PostBid:", "Exception occurred", ex)
        }
        return false
    }

    /**
     * Type 1 reads the interstitial flag and type 3 the rewarded flag. Any other type reports no
     * active request.
     */
    override fun isRequestActive(adType: Int): Boolean {
        when (adType) {
            1 -> {
                return isItReqActive
            }

            3 -> {
                return isRvReqActive
            }

            else -> {
                return false
            }
        }
    }

    /**
     * Does not call the network objects. It reports a load failure with reason "request_timeout"
     * for the given requestId through the callbacks, and only when a non-blank placement id exists
     * for adType.
     */
    override fun terminateRequest(adType: Int, requestId: Int) {
        if (primaryNetworkInstance == null) {
            return
        }
        Logger.d("PostBid:", "$adType: $networkKey: Terminating live request.")
        val networkPlacementId = getNetworkPlacementIdForAdType(adType)
        if (networkPlacementId?.isNotBlank() == true) {
            pbNetworkCallbacks.onAdLoadFailed(
                networkPlacementId, networkKey, "request_timeout", requestId
            )
        }
    }

    /**
     * Returns false when no object holds a loaded ad of adType, so there is nothing to notify or
     * destroy.
     */
    override fun sendLossNotifAndDestroy(
        adType: Int, winnerNetwork: String, winAmount: Double, trackingData: MutableMap<String, String>
    ): Boolean {
        if (primaryNetworkInstance == null) {
            return false
        }
        Logger.d("PostBid:", "$adType: $networkKey: sending loss notification to network.")
        val destroyInstance = getInstanceToDestroy(adType) ?: return false
        val winnerNetworkName = MediationUtil.getNetworkNameForKey(winnerNetwork)
        // The winner key is turned into a network name by MediationUtil. For example, on an "am"
        // model a winner of "im" sends the name for "im", while a winner equal to this model's own
        // key sends "applovin" instead.
        destroyInstance.sendLossNotif(adType, if (winnerNetwork == networkKey) "applovin" else winnerNetworkName, winAmount)

        Logger.d("PostBid:", "$adType: $networkKey: destroying request.")
        // Passes the chosen object's own request id, so destroyRequest finds the same object again
        // and fires tracking.
        return destroyRequest(adType, true, trackingData, destroyInstance.getRequestId())
    }

    /**
     * Picks the object whose getRequestId equals instanceRequestId, checking the primary first.
     * Returns false if neither matches or if anything throws, and true once destroy has been
     * called.
     */
    fun destroyRequest(
        adType: Int, fireDestroyTracking: Boolean, trackingData: MutableMap<String, String>, instanceRequestId: Int
    ): Boolean {
        try {
            if (primaryNetworkInstance == null) {
                return false
            }
            val destroyInstance =
                if (primaryNetworkInstance!!.getRequestId() == instanceRequestId) {
                    this.primaryNetworkInstance
                } else if (secondNetworkInstance != null && secondNetworkInstance!!.getRequestId() == instanceRequestId) {
                    this.secondNetworkInstance
                } else {
                    null
                }
            if (destroyInstance == null) {
                return false
            }
            // Writes into the caller's map before sending it, so the caller sees the added keys
            // afterwards.
            if (fireDestroyTracking) {
                trackingData["network"] = networkKey
                // Revenue is scaled by 1000 and formatted by toNonScientificString. For example,
                // 0.0025 becomes the value for 2.5.
                trackingData["current_used_cpm"] =
                    MediationUtil.toNonScientificString(destroyInstance.getRevenue(adType) * 1000)
                trackingData["requestId"] = "${destroyInstance.getRequestId()}"
                PostBidAds.sendPostBidTracking("destroy", adType, trackingData)
            }
            // Only the matched object is destroyed, and it stays in its field afterwards, so later
            // loads and shows can still reach it.
            destroyInstance.destroy(adType)
            return true
        } catch (ex: Exception) {
            Logger.e("PostBid:", "Exception occurred", ex)
        }
        return false
    }

    /**
     * Chooses which loaded object should drop its ad of adType. It returns null when neither has
     * one.
     */
    private fun getInstanceToDestroy(adType: Int): NetworkInterface? {
        if (primaryNetworkInstance == null) {
            return null
        }
        Logger.d("PostBid:", "$adType: $networkKey: Getting instance to destroy.")
        // Without a second object, the primary is returned only if it holds a loaded ad.
        if (secondNetworkInstance == null) {
            return if (primaryNetworkInstance!!.isAdLoaded(adType)) {
                this.primaryNetworkInstance
            } else {
                null
            }
        }

        val isPrimaryAdLoaded = primaryNetworkInstance!!.isAdLoaded(adType)
        val isSecondAdLoaded = secondNetworkInstance!!.isAdLoaded(adType)

        if (isPrimaryAdLoaded && isSecondAdLoaded) {
            // destroying the lower revenue instance
            val primaryRevenue = primaryNetworkInstance!!.getRevenue(adType)
            val secondaryRevenue = secondNetworkInstance!!.getRevenue(adType)
            // The higher-revenue ad is kept. For example, primary 0.8 and second 1.2 gives 0.8 >
            // 1.2 false, so the primary is destroyed. Equal revenue also destroys the primary.
            return if (primaryRevenue > secondaryRevenue) {
                this.secondNetworkInstance
            } else {
                this.primaryNetworkInstance
            }
        } else if (isPrimaryAdLoaded) {
            return this.primaryNetworkInstance
        } else if (isSecondAdLoaded) {
            return this.secondNetworkInstance
        }

        return null
    }
}

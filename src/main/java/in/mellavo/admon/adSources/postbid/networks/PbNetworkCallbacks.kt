/*
 * Converts one ad network's placement-level ad events into post-bid ad-unit events. Each callback
 * looks up the placement id in the model's placement map to find the ad-unit type, then passes the
 * event on to PbAdModel.NetworkCallbacks under that unit's id. setNetworkInstance must be called
 * first; only the SDK-init and load callbacks check that it has been. Load results clear the
 * model's request-active flag for that type. Load failure, display failure and hide also call
 * destroyRequest with the request id.
 */
package `in`.mellavo.admon.adSources.postbid.networks

import `in`.mellavo.admon.adSources.postbid.adFormats.PbAdModel
import `in`.mellavo.admon.networks.NetworkCallbackInterface
import `in`.mellavo.admon.util.Logger

class PbNetworkCallbacks(private val networkCallbacks: PbAdModel.NetworkCallbacks) :
    NetworkCallbackInterface {
    private lateinit var pbNetworkModel: PbNetworkModel
    private lateinit var networkKey: String
    fun setNetworkInstance(instance: PbNetworkModel, network: String) {
        pbNetworkModel = instance
        networkKey = network
    }

    /**
     * Does a reverse lookup in the model's map: the last entry whose value equals the placement id
     * supplies the type. For example, with {1:"a", 3:"a"}, "a" resolves to 3. Type 1 yields
     * "pb_it_adUnit" and type 3 yields "pb_rv_adUnit". Any other type, a missing map or no match
     * yields null, and every caller then drops the event.
     */
    private fun getAdUnitIdForNetworkPlacement(placementId: String): Pair<Int, String>? {
        val adUnitType = pbNetworkModel.getPlacementIdMapForNetwork()?.entries?.lastOrNull {
            it.value == placementId
        }?.key
        return when (adUnitType) {
            1 -> Pair(1, "pb_it_adUnit")
            3 -> Pair(3, "pb_rv_adUnit")
            else -> null
        }
    }

    override fun onSdkInitialized(network: String) {
        // Events that arrive before setNetworkInstance are ignored here instead of touching the
        // uninitialized lateinit property.
        if (!::pbNetworkModel.isInitialized) {
            return
        }
        // The flag on the shared model makes sure the SDK-init event is forwarded at most once per
        // model instance.
        if (!pbNetworkModel.sdkInitCallbackSent) {
            pbNetworkModel.sdkInitCallbackSent = true
            networkCallbacks.onSdkInitialized(network)
        }
    }

    override fun onAdLoaded(
        networkPlacementId: String,
        rev: Double,
        network: String,
        creativeId: String?,
        networkName: String?
    ) {
        if (!::pbNetworkModel.isInitialized) {
            return
        }
        Logger.d(
            "PostBid:",
            "$network: onAdLoaded: $networkPlacementId $network:: $networkName"
        )
        // Placements that are not mapped to type 1 or 3 end the call here, so nothing is forwarded
        // for them.
        val adUnit = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        val adUnitType = adUnit.first
        val adUnitId = adUnit.second
        // A completed load means no request of this type is in flight any longer, so the matching
        // flag is cleared before forwarding.
        when (adUnitType) {
            1 -> pbNetworkModel.isItReqActive = false
            3 -> pbNetworkModel.isRvReqActive = false
        }
        networkCallbacks.onAdLoaded(
            adUnitId, rev, network, networkPlacementId,
            creativeId, networkName
        )
    }

    override fun onAdLoadFailed(
        networkPlacementId: String,
        network: String,
        error: String,
        requestId: Int
    ) {
        if (!::pbNetworkModel.isInitialized) {
            return
        }
        Logger.d("PostBid:", "$network: onAdLoadFailed: $networkPlacementId")
        val adUnit = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        val adUnitId = adUnit.second
        when (adUnit.first) {
            1 -> pbNetworkModel.isItReqActive = false
            3 -> pbNetworkModel.isRvReqActive = false
        }
        // The model is asked to destroy the failed request, passing its type, false, an empty map
        // and the network's request id.
        pbNetworkModel.destroyRequest(adUnit.first, false, LinkedHashMap(), requestId)
        networkCallbacks.onAdLoadFailed(adUnitId, network, error)
    }

    override fun onAdDisplayed(
        networkPlacementId: String,
        purchasePrice: Double,
        network: String,
        requestId: Int
    ) {
        // The log line names networkKey from setNetworkInstance, while the forwarded call carries
        // the network argument.
        Logger.d("PostBid:", "$networkKey: onAdDisplayed: $networkPlacementId")
        val adUnit = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        val adUnitId = adUnit.second
        networkCallbacks.onAdDisplayed(
            adUnitId,
            purchasePrice,
            network,
            networkPlacementId,
            requestId
        )
    }

    override fun onAdDisplayFailed(networkPlacementId: String, requestId: Int, error: String) {
        Logger.d("PostBid:", "$networkKey: onAdDisplayFailed: $networkPlacementId")
        val adUnit = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        val adUnitId = adUnit.second
        // A failed display ends the request through the same destroyRequest call used for a failed
        // load.
        pbNetworkModel.destroyRequest(adUnit.first, false, LinkedHashMap(), requestId)
        networkCallbacks.onAdDisplayFailed(adUnitId, networkPlacementId, requestId, error)
    }

    override fun onAdClicked(networkPlacementId: String, requestId: Int) {
        Logger.d("PostBid:", "$networkKey: onAdClicked: $networkPlacementId")
        val adUnit = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        val adUnitId = adUnit.second
        networkCallbacks.onAdClicked(adUnitId, networkPlacementId, requestId)
    }

    override fun onAdHidden(networkPlacementId: String, requestId: Int) {
        Logger.d("PostBid:", "$networkKey: onAdHidden: $networkPlacementId")
        val adUnit = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        val adUnitId = adUnit.second
        // Hiding the ad ends its request through the model before the hide event is forwarded.
        pbNetworkModel.destroyRequest(adUnit.first, false, LinkedHashMap(), requestId)
        networkCallbacks.onAdHidden(adUnitId, networkPlacementId, requestId)
    }

    override fun onUserRewarded(networkPlacementId: String, requestId: Int) {
        Logger.d("PostBid:", "$networkKey: onUserRewarded: $networkPlacementId")
        val adUnit = getAdUnitIdForNetworkPlacement(networkPlacementId) ?: return
        val adUnitId = adUnit.second
        networkCallbacks.onUserRewarded(adUnitId, networkPlacementId, requestId)
    }

    /**
     * Forwards the event unchanged, without a placement lookup, so it is not filtered by ad-unit
     * type.
     */
    fun sendViewRequestTracking(requestId: Int, adType: Int, networkPlacementId: String) {
        networkCallbacks.sendViewRequestTracking(requestId, adType, networkPlacementId)
    }
}

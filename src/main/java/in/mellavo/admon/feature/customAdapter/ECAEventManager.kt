/*
 * Routes banner, interstitial and rewarded ad requests from the mediation side to per-format
 * listener singletons, after checking that the custom adapter is ready and the ids are usable.
 * Every load method follows the same path: it rejects a null listener by logging, checks that
 * controller's format-specific external-flow flag and that its config is loaded, fetches the
 * format's listener singleton, and validates both ids. It then reads a timestamp, starts the load,
 * and records the outcome through appendPsIdLoadStatus. Show methods skip the controller check and
 * the status record. Every rejection after the null-listener check is reported through the
 * caller's failure callback, using one of the two codes in the companion.
 */
package `in`.mellavo.admon.feature.customAdapter

import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaEventManagerInterface
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.interfaces.EcaRewardedAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterBannerAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterInterstitialAdListener
import `in`.mellavo.admon.feature.customAdapter.listener.external.PSCustomAdapterRewardedAdListener
import `in`.mellavo.admon.feature.customAdapter.networks.BidMachineAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.ChartboostAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.FyberAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.GoogleAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.InMobiAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.IronSourceAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.UnityAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VerveAdsManager
import `in`.mellavo.admon.feature.customAdapter.networks.VungleAdsManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

/**
 * Holds no state of its own; readiness comes from CustomAdapterController and per-format state
 * from the listener singletons, so calls can arrive in any order and each is checked on its own.
 */
class ECAEventManager: EcaEventManagerInterface {
    /**
     * Returns true only when CustomAdapterController reports that an external flow is running for
     * the user and the config is loaded; the activity argument is not read.
     */
    override fun initialize(activity: Any?): Boolean {
        val adsController = CustomAdapterController.getInstance()
        // If either condition is false, none of the nine network managers is initialized and the
        // caller gets false.
        if (adsController.isAnyExternalFlowLogicRunningForUser() && adsController.isCustomAdapterConfigLoaded) {
            InMobiAdsManager.initialize()
            VungleAdsManager.initialize()
            UnityAdsManager.initialize()
            FyberAdsManager.initialize()
            IronSourceAdsManager.initialize()
            ChartboostAdsManager.initialize()
            GoogleAdsManager.initialize()
            VerveAdsManager.initialize()
            BidMachineAdsManager.initialize()
        } else {
            return false
        }
        return true
    }

    override fun loadAdView(
        bannerEventListener: EcaBannerAdListener?,
        psPlacementId: String?,
        adUnitId: String?
    ) {
        // With no listener there is nothing to report a failure to, so the request is dropped
        // after a log line.
        if (bannerEventListener == null) {
            Logger.d(
                "Debug:",
                "mediation log: max: customAdapter: external banner: bannerEventListener is NULL, returning"
            )
            return
        }
        Logger.d(
            "Debug:",
            "mediation log: max: customAdapter: external banner: loadAdViewAd: $psPlacementId"
        )

        val adsController = CustomAdapterController.getInstance()

        // The banner-specific flag is checked here, not the user-wide one from initialize, so
        // banners can be turned off while other formats still load.
        if (!adsController.isExternalFlowRunningForBanners() || !adsController.isCustomAdapterConfigLoaded) {
            bannerEventListener.onAdViewAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_NOT_INITIALIZED)
            return
        }


        // A missing singleton is reported with the same not-initialized code (-5009) as a stopped
        // flow, so the caller cannot tell the two cases apart.
        val psBannerAdListener = PSCustomAdapterBannerAdListener.getInstance()
        if (psBannerAdListener == null)
        {
            bannerEventListener.onAdViewAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_NOT_INITIALIZED)
            return
        }
        // Null and empty are handled alike; for example psPlacementId "" makes isNullOrEmpty true,
        // and onAdViewAdLoadFailed receives -5003.
        if (psPlacementId.isNullOrEmpty()) {
            bannerEventListener.onAdViewAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        if (adUnitId.isNullOrEmpty()) {
            bannerEventListener.onAdViewAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        // Read before the load begins, so that appendPsIdLoadStatus receives the time the request
        // started.
        val prevLoadTimestamp = MediationUtil.currentTimestamp
        // Banners go through processMaxLoadRequest, while interstitial and rewarded go through
        // processLoadRequest; the returned flag reports whether a load was started.
        val isLoadStarted = psBannerAdListener.processMaxLoadRequest(
            bannerEventListener,
            psPlacementId,
            adUnitId
        )
        // Runs whether isLoadStarted is true or false, so a refused load is still recorded against
        // this ad unit and placement pair.
        psBannerAdListener.appendPsIdLoadStatus(
            adUnitId,
            psPlacementId,
            isLoadStarted,
            prevLoadTimestamp
        )
    }

    /**
     * Follows the same order of checks as loadAdView, but uses the interstitial flow flag and the
     * interstitial singleton.
     */
    override fun loadInterstitialAd(
        interstitialEventListener: EcaInterstitialAdListener?,
        psPlacementId: String?,
        adUnitId: String?
    ) {
        if (interstitialEventListener == null) {
            Logger.d(
                "Debug:",
                "mediation log: max: customAdapter: external interstitial: interstitialEventListener is NULL, returning"
            )
            return
        }

        Logger.d(
            "Debug:",
            "mediation log: max: customAdapter: external: interstitial: loadInterstitialAd: $psPlacementId"
        )
        val adsController = CustomAdapterController.getInstance()
        if (!adsController.isExternalFlowRunningForInterstitial() || !adsController.isCustomAdapterConfigLoaded) {
            interstitialEventListener.onInterstitialAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_NOT_INITIALIZED)
            return
        }
        val psInterstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
        if (psInterstitialAdListener == null)
        {
            interstitialEventListener.onInterstitialAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_NOT_INITIALIZED)
            return
        }
        if (psPlacementId.isNullOrEmpty()) {
            interstitialEventListener.onInterstitialAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        if (adUnitId.isNullOrEmpty()) {
            interstitialEventListener.onInterstitialAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        // The timestamp and the result of processLoadRequest are both handed to
        // appendPsIdLoadStatus for this ad unit and placement pair.
        val prevLoadTimestamp = MediationUtil.currentTimestamp
        val isLoadStarted = psInterstitialAdListener.processLoadRequest(
            interstitialEventListener,
            psPlacementId, adUnitId
        )
        psInterstitialAdListener.appendPsIdLoadStatus(
            adUnitId,
            psPlacementId,
            isLoadStarted,
            prevLoadTimestamp
        )
    }

    /**
     * Does not consult CustomAdapterController; readiness is judged only by whether the
     * interstitial singleton exists. Every rejection, including a missing singleton, reports -5003
     * through onInterstitialAdDisplayFailed.
     */
    override fun showInterstitialAd(
        interstitialEventListener: EcaInterstitialAdListener?,
        psPlacementId: String?,
        adUnitId: String?
    ) {
        if (interstitialEventListener == null) {
            Logger.d(
                "Debug:",
                "mediation log: max: customAdapter: external interstitial: interstitialEventListener is NULL, returning"
            )
            return
        }
        Logger.d(
            "Debug:",
            "mediation log: max: customAdapter: external: interstitial: showInterstitialAd: $psPlacementId"
        )
        val psInterstitialAdListener = PSCustomAdapterInterstitialAdListener.getInstance()
        if (psInterstitialAdListener == null)
        {
            // Here a missing singleton counts as a bad request (-5003), whereas loadInterstitialAd
            // reports the same case as -5009.
            interstitialEventListener.onInterstitialAdDisplayFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        if (psPlacementId.isNullOrEmpty()) {
            interstitialEventListener.onInterstitialAdDisplayFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        if (adUnitId.isNullOrEmpty()) {
            interstitialEventListener.onInterstitialAdDisplayFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        // No timestamp is read and no load status is recorded on the display path.
        psInterstitialAdListener.processDisplayRequest(
            interstitialEventListener,
            psPlacementId,
            adUnitId
        )
    }

    /**
     * Same sequence as loadInterstitialAd, but gated on the rewarded flow flag and backed by the
     * rewarded singleton.
     */
    override fun loadRewardedAd(
        rewardedEventListener: EcaRewardedAdListener?,
        psPlacementId: String?,
        adUnitId: String?
    ) {
        if (rewardedEventListener == null) {
            Logger.d(
                "Debug:",
                "mediation log: max: customAdapter: external rewarded: rewardedEventListener is NULL, returning"
            )
            return
        }
        Logger.d(
            "Debug:",
            "mediation log: max: customAdapter: external rewarded: loadRewardedAd: $psPlacementId"
        )
        val adsController = CustomAdapterController.getInstance()
        if (!adsController.isExternalFlowRunningForRewarded() || !adsController.isCustomAdapterConfigLoaded) {
            rewardedEventListener.onRewardedAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_NOT_INITIALIZED)
            return
        }
        val psRewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
        if (psRewardedAdListener == null)
        {
            rewardedEventListener.onRewardedAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_NOT_INITIALIZED)
            return
        }
        if (psPlacementId.isNullOrEmpty()) {
            rewardedEventListener.onRewardedAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        if (adUnitId.isNullOrEmpty()) {
            rewardedEventListener.onRewardedAdLoadFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        // As in the other load methods, the time is read before processLoadRequest so the recorded
        // status carries the request's start time.
        val prevLoadTimestamp = MediationUtil.currentTimestamp
        val isLoadStarted = psRewardedAdListener.processLoadRequest(
            rewardedEventListener,
            psPlacementId, adUnitId
        )
        psRewardedAdListener.appendPsIdLoadStatus(
            adUnitId,
            psPlacementId,
            isLoadStarted,
            prevLoadTimestamp
        )
    }

    /**
     * Like showInterstitialAd, this skips the controller flags and reports every rejection as
     * -5003 through onRewardedAdDisplayFailed.
     */
    override fun showRewardedAd(
        rewardedEventListener: EcaRewardedAdListener?,
        psPlacementId: String?,
        adUnitId: String?
    ) {
        if (rewardedEventListener == null) {
            Logger.d(
                "Debug:",
                "mediation log: max: customAdapter: external rewarded: rewardedEventListener is NULL, returning"
            )
            return
        }
        Logger.d(
            "Debug:",
            "mediation log: max: customAdapter: external rewarded: showRewardedAd: $psPlacementId"
        )
        val psRewardedAdListener = PSCustomAdapterRewardedAdListener.getInstance()
        if (psRewardedAdListener == null)
        {
            rewardedEventListener.onRewardedAdDisplayFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        if (psPlacementId.isNullOrEmpty()) {
            rewardedEventListener.onRewardedAdDisplayFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        if (adUnitId.isNullOrEmpty()) {
            rewardedEventListener.onRewardedAdDisplayFailed(ECAEventManager.MAX_ADAPTER_ERROR_BAD_REQUEST)
            return
        }
        // Only the display request is forwarded; nothing is returned or recorded here.
        psRewardedAdListener.processDisplayRequest(
            rewardedEventListener, psPlacementId,
            adUnitId
        )

    }

    /**
     * These are the only codes this class passes to failure callbacks: -5003 for missing or empty
     * ids and for a missing singleton on show, and -5009 for a stopped flow, an unloaded config,
     * or a missing singleton on load.
     */
    companion object {
        const val MAX_ADAPTER_ERROR_BAD_REQUEST: Int = -5003
        const val MAX_ADAPTER_ERROR_NOT_INITIALIZED: Int = -5009
    }
}

/*
 * Gathers the rewarded-video features behind one controller. initialize starts the ad-surfacing,
 * reduced rewarded video, RV-after-reward and caching features, each only when its config flag is
 * on, while the cool-down-payers feature is started separately by postSessionUpdateFeaturesInit.
 * Session data flows through AdSurfacingVideo and then RVAfterReward, each taking the previous
 * output. Popup dismissals are routed by the popup name, and getters hand out the reduced-video
 * and caching instances.
 */
package `in`.mellavo.admon.feature.video

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.video.adSurfacingVideo.AdSurfacingVideo
import `in`.mellavo.admon.feature.video.reducedRewardedVideo.ReducedRewardedVideo
import `in`.mellavo.admon.feature.video.rvAfterReward.RVAfterReward
import `in`.mellavo.admon.feature.video.rvCaching.RVCaching
import `in`.mellavo.admon.feature.video.rvCoolDownPayers.RVCoolDownPayers
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class RewardedVideoFeatureController {

    private val adSurfacingVideo = AdSurfacingVideo()
    private val reducedRewardedVideo = ReducedRewardedVideo()
    private val rvAfterReward = RVAfterReward()
    private val rvCaching = RVCaching()
    private val rvCoolDownPayers = RVCoolDownPayers()

    /**
     * All five features are built when the controller is constructed, whatever the flags say. Only
     * initialize is gated, so the other methods of a disabled feature can still be called.
     */
    suspend fun initialize() {
        if (AdmonMediation.getInstance().admonConfig.featureAdSurfacingVideoEnabled()) {
            adSurfacingVideo.initialize()
        }
        if (AdmonMediation.getInstance().admonConfig.featureReducedRewardedVideoEnabled()) {
            reducedRewardedVideo.initialize()
        }
        if (AdmonMediation.getInstance().admonConfig.featureRVAfterReward()) {
            rvAfterReward.initialize()
        }
        if (AdmonMediation.getInstance().admonConfig.featureRVCachingEnabled()) {
            rvCaching.initialize()
        }
    }

    /**
     * rvCoolDownPayers is initialized only here and never in initialize, so it stays uninitialized
     * until this method runs.
     */
    suspend fun postSessionUpdateFeaturesInit() {
       if(AdmonMediation.getInstance().admonConfig.featureRVCoolDownPayersEnabled()){
           rvCoolDownPayers.initialize()
       }
    }

    fun getSessionData(data: JsonObject): JsonObject {
        // Ad surfacing runs first, and its result is passed to rvAfterReward, so the returned
        // object carries both additions. If ad surfacing is disabled, the input passes through it
        // unchanged.
        val dataWithAdSurfacing = adSurfacingVideo.getSessionData(data)
        return rvAfterReward.getSessionData(dataWithAdSurfacing)
    }

    fun getGrantApprovedData(data: JsonObject): JsonObject {
        return rvAfterReward.getRvAfterRewardData(data)
    }

    fun onPuzzleClear() {
        rvAfterReward.onPuzzleClear()
    }

    fun onPopupDismissed(data: JsonObject) {
        try {
            // A missing "popup" key gives an empty name. A non-primitive value makes jsonPrimitive
            // throw, which the catch below absorbs.
            val popupNameElement = data["popup"]
            val popupNameString = popupNameElement?.jsonPrimitive?.contentOrNull ?: ""

            if (MediationUtil.isValidString(popupNameString)) {
                // Only "rvAfterReward" is forwarded, and any other popup name is ignored.
                if (popupNameString == "rvAfterReward") {
                    rvAfterReward.onPopupDismissed(data)
                }
            }
        } catch (ex: Exception) {
            // The exception is logged without being rethrown, so a malformed payload never reaches
            // the caller.
            Logger.e("Mediation: Max: Feature:", "Exception in onPopupDismissed in video feature controller")
        }
    }

    fun getReducedRewardedVideo(): ReducedRewardedVideo = reducedRewardedVideo

    fun getRvCaching(): RVCaching = rvCaching
}

/*
 * Selects, for banner, interstitial and video ads, the list of placements that applies to each ad
 * type's current closure variant. The constructor walks the top-level keys. For each known ad type
 * it passes that section and the matching variant to checkAndLoadAdTypeConfig, which turns the
 * first matching string array into PlacementInfo objects. Ad types that are missing or fail to
 * load keep an empty list.
 */
package `in`.mellavo.admon.feature.customAdapter.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.Logger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class ExternalFlowWCConfig(
    jsonObject: JsonObject,
    bannerAdClosureVariant: Int,
    interstitialAdClosureVariant: Int,
    videoAdClosureVariant: Int
) {
    var bannerConfig: List<PlacementInfo> = listOf()
        private set
    var interstitialConfig: List<PlacementInfo> = listOf()
        private set
    var videoConfig: List<PlacementInfo> = listOf()
        private set

    init {
        try {
            for (networkEntry in jsonObject) {
                val adType = networkEntry.key
                val configList = networkEntry.value
                when (adType) {
                    // A section that is not a JSON object throws on the cast. The outer catch then
                    // stops the loop, so ad types that come later keep their empty lists.
                    banner -> bannerConfig = checkAndLoadAdTypeConfig(
                        configList as JsonObject,
                        bannerAdClosureVariant, banner
                    )

                    video ->
                        videoConfig = checkAndLoadAdTypeConfig(
                            configList as JsonObject,
                            videoAdClosureVariant, video
                        )

                    interstitial ->
                        interstitialConfig = checkAndLoadAdTypeConfig(
                            configList as JsonObject,
                            interstitialAdClosureVariant, interstitial
                        )
                    else -> {
                        Logger.d(
                            "Debug:",
                            "mediation log: max: customAdapter: external_flow_wc config: no matching config name found for: $adType"
                        )
                        continue
                    }
                }
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                "mediation log: max: customAdapter: external_flow_wc config: error in parsing the config: $e"))
        }
    }

    /**
     * Returns the placements for the first key whose underscore-separated parts include the
     * variant as an exact string. With variant 3, the key "1_3" matches because it splits into "1"
     * and "3", while the key "13" does not.
     */
    private fun checkAndLoadAdTypeConfig(
        adTypeConfig: JsonObject,
        adClosureVariant: Int,
        adType: String
    ): List<PlacementInfo> {
        try {
            val variantString = adClosureVariant.toString()
            for (eachConfigEntry in adTypeConfig) {
                val variants = eachConfigEntry.key.split("_")
                if (variants.contains(variantString)) {
                    val placementConfigList = mutableListOf<PlacementInfo>()
                    val configValue = eachConfigEntry.value
                    // A matching key whose value is not an array still ends the search and gives
                    // an empty list; later keys are not tried.
                    if (configValue is JsonArray) {
                        for (placementIdsPerVariant in configValue) {
                            placementConfigList.add(PlacementInfo(placementIdsPerVariant.jsonPrimitive.content))
                        }
                    }
                    return placementConfigList
                }
            }
            return listOf()
        } catch (e: Exception) {
            AdmonMediation.getInstance().admonConfig.logException(
                Exception(
                "mediation log: max: customAdapter: checkAndLoadAdTypeConfig: $adType: error: $e"))
            // Any failure, such as an array element that is not a primitive, throws away the
            // partly built list.
            return listOf()
        }
    }

    private companion object {
        const val banner = "banner"
        const val interstitial = "interstitial"
        const val video = "video"
    }
}

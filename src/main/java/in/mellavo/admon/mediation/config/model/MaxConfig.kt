/*
 * Groups four per-format config objects and fills each one from the matching array in a JSON
 * object.
 */
package `in`.mellavo.admon.mediation.config.model

import `in`.mellavo.admon.mediation.config.model.adConfig.AppOpenConfig
import `in`.mellavo.admon.mediation.config.model.adConfig.BannerConfig
import `in`.mellavo.admon.mediation.config.model.adConfig.InterstitialConfig
import `in`.mellavo.admon.mediation.config.model.adConfig.VideoConfig

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

class MaxConfig {
    val bannerConfig = BannerConfig()
    val interstitialConfig = InterstitialConfig()
    val videoConfig = VideoConfig()
    val appOpenConfig = AppOpenConfig()

    /**
     * A missing or null key fails at !!, but a value that is not an array throws from jsonArray.
     * Formats are parsed in order, so earlier ones may already be filled when a later key fails.
     */
    @Throws(NullPointerException::class)
    fun parseJson(config: JsonObject) {
        bannerConfig.parseJson(config["banners"]?.jsonArray!!)
        interstitialConfig.parseJson(config["interstitials"]?.jsonArray!!)
        videoConfig.parseJson(config["videos"]?.jsonArray!!)
        appOpenConfig.parseJson(config["appOpen"]?.jsonArray!!)
    }
}

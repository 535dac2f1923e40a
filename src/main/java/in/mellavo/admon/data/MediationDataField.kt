/*
 * Holds mediation settings read from a JSON object and can write most of them back out. parseJson
 * changes only the keys present in the input and leaves every other field as it was, so repeated
 * calls layer updates onto the same instance. Values go into nested holder objects that are
 * created once with the instance: user settings, ad unit lists and per-feature data. toJson reads
 * those same holders and uses the same key names, but it writes no variant or user-type values, so
 * a toJson-to-parseJson round trip leaves userConfig as it was.
 */
package `in`.mellavo.admon.data

import `in`.mellavo.admon.feature.video.rvAfterReward.RVAfterRewardData
import `in`.mellavo.admon.feature.video.rvCoolDownPayers.RVCoolDownPayersData
import `in`.mellavo.admon.mediation.config.model.AdUnitConfig
import `in`.mellavo.admon.mediation.config.model.UserConfig
import `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing.SurfacingAppOpenData
import `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners.MultipleBannerData
import `in`.mellavo.admon.util.MediationUtil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class MediationDataField {

    /**
     * Starts at -1 and falls back to -1 when a present value is null or not a whole number that
     * fits a Long, for example 12.5.
     */
    var runtimeDownloadTime: Long = -1

    /**
     * Both holders are val, so parsing assigns their properties instead of replacing the objects,
     * and any other reference to them sees the new values.
     */
    val userConfig = UserConfig()
    val adUnitConfig = AdUnitConfig()

    val multipleBannerData = MultipleBannerData()
    val rvAfterRewardData = RVAfterRewardData()
    val rvCoolDownPayersData = RVCoolDownPayersData()
    /**
     * Unlike the other holders this one is var, so it can be swapped from outside; toJson reads
     * whichever instance is current.
     */
    var surfacingAppOpenData = SurfacingAppOpenData()

    /**
     * Each branch checks containsKey first, so an absent key keeps the current value. A present
     * key that is JSON null, or whose primitive does not convert, gets the fixed default instead.
     * A value that is an object or array makes jsonPrimitive throw IllegalArgumentException. Any
     * earlier fields in the same call stay updated when that happens.
     */
    fun parseJson(data: JsonObject) {
        if (data.containsKey("runtimeDownloadTime")) {
            runtimeDownloadTime = data["runtimeDownloadTime"]?.jsonPrimitive?.longOrNull ?: -1L
        }

        if (data.containsKey("bannerVariant")) {
            // A number out of Int range also gives the default: 3000000000 yields 0, not a wrapped
            // value.
            userConfig.bannerVariant = data["bannerVariant"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("interstitialVariant")) {
            userConfig.interstitialVariant = data["interstitialVariant"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("videoVariant")) {
            userConfig.videoVariant = data["videoVariant"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("appOpenVariant")) {
            userConfig.appOpenVariant = data["appOpenVariant"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("bannerUserType")) {
            // JSON null gives "d". A non-string primitive keeps its text, so 5 is stored as "5".
            userConfig.bannerUserType = data["bannerUserType"]?.jsonPrimitive?.contentOrNull ?: "d"
        }

        if (data.containsKey("interstitialUserType")) {
            userConfig.interstitialUserType = data["interstitialUserType"]?.jsonPrimitive?.contentOrNull ?: "d"
        }

        if (data.containsKey("videoUserType")) {
            userConfig.videoUserType = data["videoUserType"]?.jsonPrimitive?.contentOrNull ?: "d"
        }

        if (data.containsKey("appOpenUserType")) {
            userConfig.appOpenUserType = data["appOpenUserType"]?.jsonPrimitive?.contentOrNull ?: "d"
        }

        // Ad unit lists: every element must be a non-null string primitive
        if (data.containsKey("bannerAdUnit")) {
            // jsonArray throws when the value is JSON null or not an array, so a null list does
            // not become empty. A numeric element keeps its text, so ["a", 1] gives ["a", "1"],
            // while ["a", null] throws. Each parse builds a new list that replaces the old one
            // rather than adding to it.
            adUnitConfig.bannerAdUnit = data["bannerAdUnit"]?.jsonArray?.map {
                it.jsonPrimitive.contentOrNull
                    ?: throw IllegalArgumentException("Null value found for type: " + String::class.simpleName)
            }?.toMutableList() ?: mutableListOf()
        }

        if (data.containsKey("interstitialAdUnit")) {
            adUnitConfig.interstitialAdUnit = data["interstitialAdUnit"]?.jsonArray?.map {
                it.jsonPrimitive.contentOrNull
                    ?: throw IllegalArgumentException("Null value found for type: " + String::class.simpleName)
            }?.toMutableList() ?: mutableListOf()
        }

        if (data.containsKey("rvBackfillAdUnit")) {
            adUnitConfig.rvBackfillAdUnit = data["rvBackfillAdUnit"]?.jsonArray?.map {
                it.jsonPrimitive.contentOrNull
                    ?: throw IllegalArgumentException("Null value found for type: " + String::class.simpleName)
            }?.toMutableList() ?: mutableListOf()
        }

        if (data.containsKey("videoAdUnit")) {
            adUnitConfig.videoAdUnit = data["videoAdUnit"]?.jsonArray?.map {
                it.jsonPrimitive.contentOrNull
                    ?: throw IllegalArgumentException("Null value found for type: " + String::class.simpleName)
            }?.toMutableList() ?: mutableListOf()
        }

        if (data.containsKey("appOpenAdUnit")) {
            // This is the last ad unit list. The blocks that follow parse plain numbers again,
            // with per-field defaults.
            adUnitConfig.appOpenAdUnit = data["appOpenAdUnit"]?.jsonArray?.map {
                it.jsonPrimitive.contentOrNull
                    ?: throw IllegalArgumentException("Null value found for type: " + String::class.simpleName)
            }?.toMutableList() ?: mutableListOf()
        }

        if (data.containsKey("multipleBannerTrackingFlag")) {
            // Tracking flags fall back to -1 and tracking fractions to 0.0. doubleOrNull also
            // accepts integer text, so a fraction of 1 is read as 1.0.
            multipleBannerData.multipleBannerTrackingFlag = data["multipleBannerTrackingFlag"]?.jsonPrimitive?.intOrNull ?: -1
        }

        if (data.containsKey("multipleBannerTrackingFraction")) {
            multipleBannerData.multipleBannerTrackingFraction = data["multipleBannerTrackingFraction"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        }

        if (data.containsKey("popupShownPuzzleGap")) {
            // A gap above Int range, or a non-integer such as 2.5, falls back to 0.
            rvAfterRewardData.popupShownPuzzleGap = data["popupShownPuzzleGap"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("numW2eDoneFromPopupForDay")) {
            rvAfterRewardData.numW2eDoneFromPopupForDay = data["numW2eDoneFromPopupForDay"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("dsModelFirstPayerPrediction")) {
            // Both prediction fields fall back to -1.0 rather than the 0.0 used for the tracking
            // fractions.
            rvCoolDownPayersData.dsModelFirstPayerPrediction = data["dsModelFirstPayerPrediction"]?.jsonPrimitive?.doubleOrNull ?: -1.0
        }

        if (data.containsKey("dsModelCurrentPayerPrediction")) {
            rvCoolDownPayersData.dsModelCurrentPayerPrediction = data["dsModelCurrentPayerPrediction"]?.jsonPrimitive?.doubleOrNull ?: -1.0
        }

        if (data.containsKey("rvCoolDownPayersTrackingFlag")) {
            rvCoolDownPayersData.rvCoolDownPayersTrackingFlag = data["rvCoolDownPayersTrackingFlag"]?.jsonPrimitive?.intOrNull ?: -1
        }

        if (data.containsKey("rvCoolDownPayersTrackingFraction")) {
            rvCoolDownPayersData.rvCoolDownPayersTrackingFraction = data["rvCoolDownPayersTrackingFraction"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        }

        if (data.containsKey("appOpenPuzzleGap")) {
            // These three surfacing fields are written into whichever surfacingAppOpenData
            // instance is current when parsing runs.
            surfacingAppOpenData.appOpenPuzzleGap = data["appOpenPuzzleGap"]?.jsonPrimitive?.intOrNull ?: 0
        }

        if (data.containsKey("appOpenTrackingFlag")) {
            surfacingAppOpenData.appOpenTrackingFlag = data["appOpenTrackingFlag"]?.jsonPrimitive?.intOrNull ?: -1
        }

        if (data.containsKey("appOpenTrackingFraction")) {
            surfacingAppOpenData.appOpenTrackingFraction = data["appOpenTrackingFraction"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        }
    }

    /**
     * The ad unit lists are turned into JSON arrays before the builder runs. Every key written
     * here matches a key parseJson reads, so feeding the result back restores these fields.
     */
    fun toJson(): JsonObject {
        val bannerAdUnit = MediationUtil.toJsonArray(adUnitConfig.bannerAdUnit)
        val interstitialAdUnit = MediationUtil.toJsonArray(adUnitConfig.interstitialAdUnit)
        val rvBackfillAdUnit = MediationUtil.toJsonArray(adUnitConfig.rvBackfillAdUnit)
        val videoAdUnit = MediationUtil.toJsonArray(adUnitConfig.videoAdUnit)
        val appOpenAdUnit = MediationUtil.toJsonArray(adUnitConfig.appOpenAdUnit)

        return buildJsonObject {
            // Written even when it is still -1, so a round trip keeps the -1 rather than dropping
            // the key.
            put("runtimeDownloadTime", runtimeDownloadTime)
            put("bannerAdUnit", bannerAdUnit)
            put("interstitialAdUnit", interstitialAdUnit)
            put("rvBackfillAdUnit", rvBackfillAdUnit)
            put("videoAdUnit", videoAdUnit)
            put("appOpenAdUnit", appOpenAdUnit)
            // The per-feature values are written as they stand, including their fallback defaults,
            // so output cannot tell a parsed default from a real value.
            put("multipleBannerTrackingFlag", multipleBannerData.multipleBannerTrackingFlag)
            put("multipleBannerTrackingFraction", multipleBannerData.multipleBannerTrackingFraction)
            put("popupShownPuzzleGap", rvAfterRewardData.popupShownPuzzleGap)
            put("numW2eDoneFromPopupForDay", rvAfterRewardData.numW2eDoneFromPopupForDay)
            put("dsModelFirstPayerPrediction", rvCoolDownPayersData.dsModelFirstPayerPrediction)
            put("dsModelCurrentPayerPrediction", rvCoolDownPayersData.dsModelCurrentPayerPrediction)
            put("rvCoolDownPayersTrackingFlag", rvCoolDownPayersData.rvCoolDownPayersTrackingFlag)
            put("rvCoolDownPayersTrackingFraction", rvCoolDownPayersData.rvCoolDownPayersTrackingFraction)
            put("appOpenPuzzleGap", surfacingAppOpenData.appOpenPuzzleGap)
            put("appOpenTrackingFlag", surfacingAppOpenData.appOpenTrackingFlag)
            // This is the last key written. Any new field added to parseJson also needs a put here
            // if it should survive a round trip.
            put("appOpenTrackingFraction", surfacingAppOpenData.appOpenTrackingFraction)
        }
    }
}

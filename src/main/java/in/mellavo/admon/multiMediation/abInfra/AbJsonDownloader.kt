/*
 * Downloads a JSON of ad-unit settings and saves it to a file, then later reads that file back and
 * turns it into a map from size name to ad unit ID and price floors. downloadAndSaveAdUnitJson
 * fetches the remote document in the background, keeps only its "psg" value and saves it.
 * getAdUnits reads the file and, for each of four ad-type arrays, picks one variant from an
 * experiment variant and the build number before flattening its placements. File reads and writes
 * share fileReadWriteLock, and parsed results collect in the companion-level finalAdUnits map. If
 * the file yields no usable JSON, getAdUnits returns null.
 */
package `in`.mellavo.admon.multiMediation.abInfra

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Has no state of its own: the parsed map and the lock live in the companion, so every instance
 * shares them.
 */
class AbJsonDownloader {

    /**
     * Adds one entry to finalAdUnits for each size under each placement of the chosen variant; any
     * failure is logged and never thrown.
     */
    private fun getAdUnitDataForAdType(adTypeAdUnits: JsonArray?, buildNo: String, variant: Int) {
        try {
            if (adTypeAdUnits == null || adTypeAdUnits.size ==0 ) {
                return
            }
            // An out-of-range variant falls back to 0: with 3 variants, variant 3 becomes 0 while
            // variant 2 is kept.
            val updatedVariant = if(adTypeAdUnits.size <= variant) 0 else variant
            // A build number that is not an integer, such as "12a", skips this whole ad type.
            val bNo = buildNo.toIntOrNull() ?:return
            val versionData = getAdUnitDataBasedOnMinBuild(adTypeAdUnits, bNo, updatedVariant) ?: return
            // A bad size entry only ends the rest of its placement through the inner try. A
            // placement value that is not an object throws here and is caught by the outer try,
            // which ends the whole ad type.
            for((placementName) in versionData){
                val placementData = versionData[placementName]?.jsonObject ?: continue
                try {
                    for((sizeName) in placementData) {
                        val mediationData = placementData[sizeName]?.jsonObject ?: continue
                        // A missing "d" still stores an entry, with an empty ID.
                        val adUnitId: String = mediationData["d"]?.jsonPrimitive?.content ?: ""
                        val priceFloors = mutableMapOf<Double, String>()
                        val flArray = mediationData["fl"]?.jsonArray
                        // Each floor is "name:price": "admob:0.5" maps 0.5 to admob. Entries with
                        // more or fewer colons are skipped silently. Since price is the key, two
                        // networks with the same price leave only the later one. A non-string
                        // element throws and is caught at the placement level.
                        flArray?.forEach { element ->
                            val flStringArray = element.jsonPrimitive.content.split(":")
                            if(flStringArray.size == 2) {
                                try {
                                    val mediationName = flStringArray[0].trim()
                                    val floorPrice = flStringArray[1].trim().toDouble()
                                    priceFloors[floorPrice] = mediationName
                                }
                                catch (e: NumberFormatException) {
                                    Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
                                }
                            }
                        }
                        val adUnitData = AdUnitPlacementData(adUnitId, priceFloors)
                        // Results are keyed only by size name in a companion-wide map that
                        // getAdUnits makes anew on each call, so the map it returned before stays
                        // as it was. A size name repeated in a later placement or ad type replaces
                        // the earlier entry.
                        finalAdUnits[sizeName] = adUnitData
                    }
                } catch (e: Exception) {
                    Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
                }
            }
        }
        catch (e: Exception) {
            Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
        }
    }

    /**
     * Returns the placement map of the chosen variant without its "ver" key, or null when the
     * fallback object is missing.
     */
    private fun getAdUnitDataBasedOnMinBuild(adTypeAdUnits: JsonArray, buildNo: Int, userVariant: Int): Map<String, JsonElement>? {
        var adTypeAdUnitVariant: JsonObject?

        //choose the variant according to the build no and user variant
        val verVariant = try {
            // An index out of range, or an element that is not an object, throws here and yields
            // null, which forces the fallback.
            adTypeAdUnits[userVariant].jsonObject["ver"]?.jsonPrimitive?.content?.toIntOrNull()
        }
        catch (_: Exception) {
            null
        }
        // A "ver" of 0 means no minimum build. Example: variant 2 with ver 130 on build 120 falls
        // back to element 0, because 130 > 120.
        adTypeAdUnitVariant = if(userVariant == 0 || verVariant == null || (verVariant != 0 && verVariant>buildNo) ){
            val verDefault = try {
                adTypeAdUnits[0].jsonObject["d"]?.jsonObject?.get("ver")?.jsonPrimitive?.content?.toIntOrNull()
            } catch (_: Exception) {
                null
            }
            // Element 0 holds a "d" set guarded by its own "ver" and a "bd" set with no check.
            // With d.ver 100 on build 120, "d" is used; with d.ver 130, "bd" is used.
            if(verDefault == null || (verDefault != 0 && verDefault>buildNo)) {
                adTypeAdUnits[0].jsonObject["bd"]?.jsonObject
            }
            else {
                adTypeAdUnits[0].jsonObject["d"]?.jsonObject
            }
        }
        else {
            // Explicit variants are themselves the placement map, with "ver" beside the
            // placements.
            adTypeAdUnits[userVariant].jsonObject
        }

        val adUnitMap = adTypeAdUnitVariant?.toMutableMap()
        // Without this, "ver" would be read as a placement name and fail the object cast.
        adUnitMap?.remove("ver")
        return adUnitMap;
    }

    /**
     * Returns the shared map itself, filled in the order banner, interstitial, rewarded, app open.
     */
    suspend fun getAdUnits(buildNo: String): MutableMap<String, AdUnitPlacementData>?{
        val adUnits = loadAdUnitDataFromFile() ?: return null
        // Reset only after the file loads, so a null return leaves the previous map in place.
        finalAdUnits = mutableMapOf()

        // Each ad type takes its variant from its own experiment key.
        var adUnitVariant: Int = AdmonMediation.getInstance().getAdmonConfig().getExperimentVariant("admon_multi_mediation_banner_psg")
        val bannerAdUnits = adUnits["bn"]?.jsonArray
        getAdUnitDataForAdType(bannerAdUnits, buildNo, adUnitVariant)

        adUnitVariant = AdmonMediation.getInstance().getAdmonConfig().getExperimentVariant("admon_multi_mediation_inter_psg")
        val interstitialAdUnits = adUnits["it"]?.jsonArray
        getAdUnitDataForAdType(interstitialAdUnits, buildNo, adUnitVariant)

        adUnitVariant = AdmonMediation.getInstance().getAdmonConfig().getExperimentVariant("admon_multi_mediation_w2e_psg")
        val rewardedAdUnits = adUnits["rv"]?.jsonArray
        getAdUnitDataForAdType(rewardedAdUnits, buildNo, adUnitVariant)

        adUnitVariant = AdmonMediation.getInstance().getAdmonConfig().getExperimentVariant("admon_multi_mediation_appopen_psg")
        val appOpenAdUnits = adUnits["ao"]?.jsonArray
        getAdUnitDataForAdType(appOpenAdUnits, buildNo, adUnitVariant)

        Logger.d("MultiMediation:", "abInfra: final parsed adUnits are: $finalAdUnits")
        return finalAdUnits;
    }

    /**
     * Holds the lock while reading so a concurrent save cannot be read half-written.
     */
    private suspend fun loadAdUnitDataFromFile(): JsonObject? {
        var adUnitJson: JsonObject? = null
        fileReadWriteLock.withLock {
            val valueJson = DataBaseHelper.getFromFile("AD_UNIT_JSON_STORE.json")
            Logger.d("MultiMediation:", "abInfra: file loaded value is: $valueJson")
            try {
                // Null or empty text leaves the result null, as does a parse failure.
                if (valueJson?.isEmpty() == false) {
                    adUnitJson = Json.decodeFromString<JsonObject>(valueJson)
                }

            } catch (e: Exception) {
                Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
            }
        }
        return adUnitJson
    }

    companion object {
        /**
         * Shared by all instances and replaced by each successful getAdUnits call.
         */
        private var finalAdUnits = mutableMapOf<String, AdUnitPlacementData>()
        private const val RUNTIME_PATH = "https://runtime.example/ps_core_web/runtime/<gid>/<buildType>/runtime.json"
        private const val PROD = "prod"
        private const val STAGING = "staging"
        private const val DOWNLOAD_INTERVAL_MINUTES: Long = 15
        /**
         * Guards the stored JSON file for both the reader and the background writer.
         */
        val fileReadWriteLock = Mutex()
        /**
         * Opens a new client per call and closes it in finally. Returns the body only for a 2xx
         * status, and null for any other status or error.
         */
        suspend fun downloadString(url: String): String? {
            val client = HttpClient()
            try {
                val response: HttpResponse = client.get(url)
                return if (response.status.value in 200..299) response.bodyAsText()
                else {
                    println("HTTP Error: ${response.status.value}")
                    null
                }
            } catch (e: Exception) {
                println("Download failed: ${e.message}")
                return null
            } finally {
                client.close()
            }
        }
        /**
         * Returns at once. The download and save run on a background coroutine, so callers cannot
         * tell when or whether the file was updated.
         */
        fun downloadAndSaveAdUnitJson() {
            try {
                Logger.d("MultiMediation:", "parsing json: Downloading json")
                val gameId = AdmonMediation.getInstance().admonConfig.gameId()
                val build = if (AdmonMediation.getInstance().admonConfig.testMode()) {
                    STAGING
                }
                else {
                    PROD
                }
                // Fills the two placeholders with the game ID and with staging in test mode or
                // prod otherwise.
                val downloadUrl = RUNTIME_PATH.replace("<gid>", gameId.toString()).replace("<buildType>", build)

                ExecutorUtil.launchDefault {
                    try {
                        val response = downloadString(downloadUrl)
                        if (response == null) return@launchDefault
                        // A missing "psg" key ends the download without touching the file, so the
                        // previously saved JSON stays in use.
                        val responseJson =
                            Json.decodeFromString<JsonElement>(response).jsonObject["psg"]
                                ?: return@launchDefault
                        Logger.d("MultiMediation:", "parsing json: value downloaded: $responseJson.")
                        // The saved text is only the "psg" value. If that value is not an object,
                        // it is still saved, but loadAdUnitDataFromFile then fails to decode it
                        // and returns null.
                        val jsonStore = Json.encodeToString(responseJson)
                        fileReadWriteLock.withLock {
                            DataBaseHelper.saveToFile("AD_UNIT_JSON_STORE.json", jsonStore)
                        }
                    }
                    catch (e: Exception) {
                        Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
                    }
                }
            }
            catch (e: Exception) {
                Logger.e("MultiMediation:", "exception in adJsonDownloader", e)
            }
        }
    }
}

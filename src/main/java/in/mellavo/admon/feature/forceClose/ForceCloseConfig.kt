/*
 * Keeps three lists of ad network names for force close, one each for interstitial, rewarded and
 * mid-puzzle ads, read from a JSON runtime config. initialize applies a cached copy from local
 * storage first, then requests a fresh copy. After a valid download, that copy is written to disk,
 * becomes the current data and the lists are rebuilt. Which set inside each section is read
 * depends on an experiment variant from the admon config.
 */
package `in`.mellavo.admon.feature.forceClose

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ForceCloseConfig {
    /**
     * Starts as an empty object, so until a cached or downloaded config arrives updateValues finds
     * no sections and every list stays empty.
     */
    private var runtimeData: JsonObject = buildJsonObject {}
    /**
     * Public and mutable; updateValues clears and refills these same list instances rather than
     * replacing them.
     */
    val itEnabledNetworkFromJson: MutableList<String> = mutableListOf()
    val rvEnabledNetworkFromJson: MutableList<String> = mutableListOf()
    val midItEnabledNetworkFromJson: MutableList<String> = mutableListOf()

    /**
     * Order matters: the cached config is applied before the download starts, so the lists are
     * usable at once and a later successful download overwrites them.
     */
    fun initialize() {
        Logger.d("Feature:", "ForceCloseConfig: initialize")
        loadRuntime()
        updateValues()
        fetchRuntime()
    }

    private fun loadRuntime() {
        Logger.d("Feature:", "ForceCloseConfig: loadRuntime")
        try {
            val str = FileManager.readFile(getRuntimeFileName())
            Logger.d("Config:", "ConfigDownloadManager: loadRuntime: loaded - $str")
            // An invalid string leaves runtimeData unchanged, and a parse error is caught below
            // and also keeps the previous data.
            if (MediationUtil.isValidString(str)) runtimeData = Json.parseToJsonElement(str).jsonObject
        } catch (e: Exception) {
            Logger.e("Feature:", "ForceCloseConfig: Could not parse runtime of loadRuntime to JSON", e)
        }
    }

    private fun saveRuntime(config: JsonObject) {
        Logger.d("Feature:", "ForceCloseConfig: saveRuntime")
        // Only a config that passes the validity check is written, so an invalid object never
        // replaces the cached file.
        if (MediationUtil.isValidJSONObject(config)) {
            FileManager.writeFile(getRuntimeFileName(), config.toString())
        }
    }

    private fun fetchRuntime() {
        Logger.d("Feature:", "ForceCloseConfig: fetchRuntime ${getRuntimeUrlName()}")
        try {
            DownloadManager.downloadFile(getRuntimeUrlName(), object : DownloadManagerCallback {
                override fun onSuccess(data: String) {
                    val newData = Json.parseToJsonElement(data).jsonObject
                    if (MediationUtil.isValidJSONObject(newData)) {
                        Logger.d("Feature:", "ForceCloseConfig: fetchRuntime: config is successfully downloaded")
                        // The new config is saved before it becomes current, so the next
                        // initialize starts from this copy.
                        saveRuntime(newData)
                        runtimeData = newData
                        updateValues()
                    } else {
                        Logger.w("Feature:", "ForceCloseConfig: Downloaded config is invalid")
                    }
                }

                // On failure the current data and lists are kept as they are.
                override fun onFailure(error: String?) {
                    Logger.w("Feature:", "ForceCloseConfig: Config failed to download. Reason - $error")
                }
            })
        } catch (e: Exception) {
            Logger.e("Feature:", "ForceCloseConfig: Config failed to download", e)
        }
    }

    private fun updateValues() {
        try {
            // A downloaded config replaces the names taken from the cached one.
            itEnabledNetworkFromJson.clear()
            rvEnabledNetworkFromJson.clear()
            midItEnabledNetworkFromJson.clear()
            // Interstitial ad
            val interExpPool = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_inter_force_close")
            // Variant 0 leaves the interstitial list empty, 1 picks set_1 and any other value
            // picks set_2, so variant 2 reads interstitials.set_2.
            if (interExpPool != 0 && runtimeData.containsKey("interstitials")) {
                val pool = if (interExpPool == 1) "set_1" else "set_2"
                val jsonObject = runtimeData["interstitials"]?.jsonObject
                if (jsonObject != null && jsonObject.containsKey(pool)) {
                    val network = jsonObject[pool]?.jsonObject
                    network?.let { net ->
                        net.forEach { (key, valueElement) ->
                            val value = valueElement.jsonPrimitive.int
                            if (value == 1) {
                                itEnabledNetworkFromJson.add(key)
                            }
                        }
                    }
                }
            }

            // Rewarded ad
            val rvExpPool = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_w2e_force_close")
            if (rvExpPool != 0 && runtimeData.containsKey("videos")) {
                val pool = if (rvExpPool == 1) "set_1" else "set_2"
                val jsonObject = runtimeData["videos"]?.jsonObject
                if (jsonObject != null && jsonObject.containsKey(pool)) {
                    val network = jsonObject[pool]?.jsonObject
                    network?.let { net ->
                        net.forEach { (key, valueElement) ->
                            val value = valueElement.jsonPrimitive.int
                            if (value == 1) {
                                rvEnabledNetworkFromJson.add(key)
                            }
                        }
                    }
                }
            }

            // Mid-puzzle ad, driven by the interstitial experiment
            if (interExpPool != 0 && runtimeData.containsKey("mid_puzzle_ads")) {
                val pool = if (interExpPool == 1) "set_1" else "set_2"
                val jsonObject = runtimeData["mid_puzzle_ads"]?.jsonObject
                if (jsonObject != null && jsonObject.containsKey(pool)) {
                    val network = jsonObject[pool]?.jsonObject
                    network?.let { net ->
                        net.forEach { (key, valueElement) ->
                            val value = valueElement.jsonPrimitive.int
                            if (value == 1) {
                                midItEnabledNetworkFromJson.add(key)
                            }
                        }
                    }
                }
            }

            Logger.d("Feature:", "ForceClose: Network names for IT $itEnabledNetworkFromJson")
            Logger.d("Feature:", "ForceClose: Network names for RV $rvEnabledNetworkFromJson")
        } catch (e: Exception) {
            Logger.e("Feature:", "ForceClose: Error while getting the values for IT and RV network names", e)
        }
    }

    /**
     * The cache file name combines game id and environment, so different games or environments do
     * not share a cached file.
     */
    private fun getRuntimeFileName() = "${AdmonMediation.instance.admonConfig.gameId()}-${MediationUtil.getEnvString()}-force_close_network_names.json"

    /**
     * The download path uses the same game id and environment, which pairs each cache file with
     * its remote source.
     */
    private fun getRuntimeUrlName() = "https://runtime.example/ps_core_web/runtime/${AdmonMediation.instance.admonConfig.gameId()}/${MediationUtil.getEnvString()}/force_close_network_names.json"
}

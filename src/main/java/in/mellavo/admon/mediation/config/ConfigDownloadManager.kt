/*
 * Keeps a runtime JSON config for the current game and environment: it reads a cached copy from a
 * local file and refreshes that file from a remote URL. initialize fills runtimeData from the file
 * first and then starts a download. A valid download is only written back to the file, so
 * runtimeData keeps the startup value until loadRuntime runs again. Each fetch schedules another
 * one ten minutes later, and every load, save and download outcome is reported to ConfigHealth.
 */
package `in`.mellavo.admon.mediation.config

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.health.ConfigHealth
import `in`.mellavo.admon.util.DownloadManager
import `in`.mellavo.admon.util.DownloadManagerCallback
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.FileManager
import `in`.mellavo.admon.util.GameSpecificUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class ConfigDownloadManager {
    /**
     * Starts as an empty object, so getRuntimeArray returns null for every key until a cached file
     * has been parsed.
     */
    private var runtimeData = JsonObject(emptyMap())

    /**
     * Order matters: the cached file is read before the download starts, so lookups can use the
     * last saved config while the request is pending.
     */
    fun initialize() {
        Logger.d("Config:", "ConfigDownloadManager: initialize")
        loadRuntime()
        fetchRuntime()
    }

    /**
     * Returns null when the key is absent and also when its value is not a JSON array, because
     * jsonArray throws on other elements and that exception is caught here.
     */
    fun getRuntimeArray(key: String): JsonArray? {
        Logger.d("Config:", "ConfigDownloadManager: getRuntimeArray: key - $key")
        try {
            if (runtimeData.containsKey(key)) {
                return runtimeData[key]?.jsonArray
            }
        } catch (e: Exception) {
            Logger.e("Config:", "ConfigDownloadManager: Could not get runtime JSONArray $key", e)
        }
        return null
    }

    private fun loadRuntime() {
        Logger.d("Config:", "ConfigDownloadManager: loadRuntime")
        try {
            val content = FileManager.readFile(getRuntimeFileName())
            Logger.d("Config:", "ConfigDownloadManager: loadRuntime: loaded - $content")
            if (MediationUtil.isValidString(content)) {
                ConfigHealth.checkRuntimeLoaded()
                // The assignment happens only after a successful parse, so malformed content
                // leaves the previous runtimeData in place.
                runtimeData = Json.parseToJsonElement(content).jsonObject
                AdmonMediation.getInstance().mediation.mediationData.setRuntimeDownloadTime()
            }
        } catch (e: Exception) {
            Logger.e("Config:", "ConfigDownloadManager: Could not parse runtime of loadRuntime to JSON", e)
        }
    }

    /**
     * Writes to the same file that loadRuntime reads, replacing the cached copy; an object that
     * fails isValidJSONObject is not written.
     */
    private fun saveRuntime(data: JsonObject) {
        Logger.d("Config:", "ConfigDownloadManager: saveRuntime")
        if (MediationUtil.isValidJSONObject(data)) {
            ConfigHealth.checkRuntimeSaved()
            FileManager.writeFile(getRuntimeFileName(), data.toString())
        }
    }

    private fun fetchRuntime() {
        Logger.d("Config:", "ConfigDownloadManager: fetchRuntime")
        try {
            ConfigHealth.checkRuntimeDownloadAttempt()

            DownloadManager.downloadFile(getRuntimeUrlName(), object : DownloadManagerCallback {
                override fun onSuccess(data: String) {
                    // This parse has no try of its own, so a body that is not a JSON object throws
                    // out of onSuccess.
                    val jsonData = Json.parseToJsonElement(data).jsonObject
                    // Both checks must pass before the cached file is replaced; otherwise the old
                    // file stays and the failure is reported.
                    if (MediationUtil.isValidJSONObject(jsonData) && MediationUtil.isValidConfig(jsonData)) {
                        Logger.d("Config:", "ConfigDownloadManager: fetchRuntime: config is successfully downloaded")
                        ConfigHealth.checkRuntimeDownloaded()
                        saveRuntime(jsonData)
                    } else {
                        Logger.w("Config:", "ConfigDownloadManager: Downloaded config is invalid")
                        ConfigHealth.checkRuntimeDownloadFailed("Admon: Successful but invalid config")
                    }
                }

                override fun onFailure(error: String?) {
                    Logger.w("Config:", "ConfigDownloadManager: Config failed to download. Reason - $error")
                    ConfigHealth.checkRuntimeDownloadFailed(error)
                }
            })
        } catch (e: Exception) {
            // A failure to start the download is reported like a failed download, and the retry
            // below is still scheduled.
            ConfigHealth.checkRuntimeDownloadFailed(e.message)
        }

        // Runs after every attempt, whatever its outcome, so each fetchRuntime leads to another
        // one and the cycle never stops on its own.
        retryFetchRuntime()
    }

    private fun retryFetchRuntime() {
        Logger.d("Config:", "ConfigDownloadManager: retryFetchRuntime")
        // Fetch the config again after ten minutes
        ExecutorUtil.scheduleTask({ fetchRuntime() }, 600000L) { error ->
            Logger.e("Config:", "Could not schedule retrying fetch for admon config", error)
        }
    }

    private fun getRuntimeFileName(): String {
        // Game id and environment give each pair its own cache file; for example, game id 42 and
        // env string dev give 42-dev-config.json.
        return "${AdmonMediation.getInstance().admonConfig.gameId()}-${MediationUtil.getEnvString()}-config.json"
    }

    private fun getRuntimeUrlName(): String {
        return "https://configs.example/misc_web_server/configs/${MediationUtil.getEnvString()}/admon/${GameSpecificUtil.gameConfigString()}/config.json"
    }
}

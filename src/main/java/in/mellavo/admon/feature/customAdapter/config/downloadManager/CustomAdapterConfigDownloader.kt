/*
 * Keeps a custom adapter configuration JSON up to date. On load it reads the saved copy from local
 * storage, parses it and hands it to CustomAdapterController, then starts a repeating background
 * download whatever the load outcome. The download loop waits 10 seconds, then every 15 minutes
 * fetches the JSON with HTTP GET, parses it and writes it to local storage, reporting the outcome
 * through TrackingManager. Downloaded configs are only saved here, so they reach the controller on
 * a later loadCustomAdapterConfigFromFile call. The single downloadJob field is shared state:
 * scheduling cancels any earlier job, and cancelDownloads stops it.
 */
package `in`.mellavo.admon.feature.customAdapter.config.downloadManager

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.feature.customAdapter.CustomAdapterController
import `in`.mellavo.admon.util.ExecutorUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.tracking.TrackingManager
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.time.Duration.Companion.seconds

object CustomAdapterConfigDownloader {

    /**
     * The remote name carries the "_0" suffix but the local copy is stored under
     * FILE_NAME_TO_SAVE, so reads and writes never use this name.
     */
    private const val FILE_NAME_TO_DOWNLOAD = "custom_adapter_wc_v2_0.json"
    private const val FILE_NAME_TO_SAVE = "custom_adapter_wc_v2.json"
    /**
     * 15 * 60 = 900 seconds between the end of one download attempt and the start of the next.
     */
    private const val JSON_REFRESH_INTERVAL_SECONDS = 15 * 60 // 15 min
    /**
     * Holds the one running download loop; it is replaced on every schedule call and set to null
     * by cancelDownloads.
     */
    private var downloadJob: Job? = null

    /**
     * For example, gameId 42 and env "prod" give a path ending in
     * /runtime/42/prod/custom_adapter_wc_v2_0.json.
     */
    fun getCustomAdapterConfigURL(gameId: Int, env: String): String {
        return "https://cdn.example/ps_core_web/runtime/$gameId/$env/$FILE_NAME_TO_DOWNLOAD"
    }

    // Load JSON from file
    fun loadCustomAdapterConfigFromFile(gameId: Int, env: String) {
        // The finally block schedules the download loop even when the file is missing, unreadable
        // or unparsable, so a first run with no saved file still fetches one.
        try {
            val configJson = loadConfigFromLocalStorage()
            if (configJson != null) {
                try{
                    // jsonObject throws if the root is not an object, for example an array, and
                    // the inner catch only logs it, leaving the controller's config untouched.
                    val jsonObject = Json.parseToJsonElement(configJson).jsonObject
                    // Update controller with loaded config
                    CustomAdapterController.getInstance().setCustomAdapterConfig(jsonObject)
                }catch (e : Exception){
                    Logger.d("Debug:", "mediation log: max: customAdapter: loadCustomAdapterConfigFromFile: error in parsing JSON file with error: ${e.message}")
                }
            } else {
                Logger.d("Debug:", "mediation log: max: customAdapter: loadCustomAdapterConfigFromFile: file not found")
            }
        }
        catch (ex: Exception)
        {
            Logger.d("Debug:", "mediation log: max: customAdapter: loadCustomAdapterConfigFromFile: error in reading file from local: ${ex.message}")
        }
        finally {
            // Schedule next download
            scheduleDownloadCustomAdapterConfig(gameId, env)
        }
    }

    private fun saveCustomAdapterConfigToFile(jsonObject: JsonObject) {
        try {
            // Write JSON contents to a file
            saveConfigToLocalStorage(jsonObject.toString())
            Logger.d("Debug:", "mediation log: max: customAdapter: saveCustomAdapterConfigToFile: JSON data saved to file: $FILE_NAME_TO_SAVE")
        } catch (e: Exception) {
            Logger.d("Debug:", "mediation log: max: customAdapter: saveCustomAdapterConfigToFile: error in saving JSON data to file: ${e.message}")
        }
    }

    private fun scheduleDownloadCustomAdapterConfig(gameId: Int, env: String) {
        try {
            // Cancel existing job
            downloadJob?.cancel()

            // Repeat the JSON download call every X minutes (coroutine)
            downloadJob = ExecutorUtil.launchIO {
                delay(10.seconds) // First launch delay

                // isActive is checked on each pass, and a cancelled job also leaves during either
                // delay call.
                while (isActive) {
                    // Catching here keeps the loop alive after one failed attempt, so the next try
                    // still happens 900 seconds later.
                    try {
                        Logger.d("Debug:", "mediation log: max: customAdapter: scheduleDownloadCustomAdapterConfig: download call made now")
                        val downloadUrl = getCustomAdapterConfigURL(gameId, env)
                        downloadCustomAdapterConfig(downloadUrl)
                    } catch (e: Exception) {
                        Logger.d("Debug:", "mediation log: max: customAdapter: scheduleDownloadCustomAdapterConfig: error in download: ${e.message}")
                    }

                    // Repeat downloadCustomAdapterConfig every JSON_REFRESH_INTERVAL_SECONDS
                    delay((JSON_REFRESH_INTERVAL_SECONDS).seconds)
                }
            }
        } catch (e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(
                Exception("mediation log: max: customAdapter: scheduleDownloadCustomAdapterConfig: error in scheduling the json download call: $e")
            )
        }
    }

    /**
     * Ends in one of three tracked events: success, a parse error or a null response; an exception
     * escaping the block is logged and tracked as a fourth case.
     */
    internal suspend fun downloadCustomAdapterConfig(url: String) {
        try {
            withContext(Dispatchers.IO)
            {
                // Use performNetworkRequest for actual HTTP call
                val resultString = performNetworkRequest(url)

                // Null covers both a non-2xx status and an exception inside performNetworkRequest,
                // so the two are tracked alike as NULL_RESPONSE.
                if (resultString != null) {
                    try
                    {
                        val jsonObject = Json.parseToJsonElement(resultString).jsonObject
                        Logger.d("Debug:", "mediation log: max: customAdapter: downloadCustomAdapterConfig: JSON download success")
                        TrackingManager.getInstance().track(
                            k = "ad_tracking_dev",
                            p = "ps_custom_adapter",
                            c = "json_download_success",
                            o = "",
                            f = "",
                            g = "",
                            s = ""
                        )
                        // The success event is sent before saving, and a failed save is only
                        // logged inside the save helpers, so tracking can report success for a
                        // config that was not stored.
                        saveCustomAdapterConfigToFile(jsonObject)
                    }
                    catch (e : Exception)
                    {
                        Logger.d("Debug:", "mediation log: max: customAdapter: downloadCustomAdapterConfig: JSON parsing failed: ${e.message}")
                        TrackingManager.getInstance().track(
                            k = "ad_tracking_dev",
                            p = "ps_custom_adapter",
                            c = "json_download_error",
                            o = "JSON_PARSE_ERROR: ${e.message}",
                            f = url,
                            g = "",
                            s = ""
                        )
                    }
                }
                else
                {
                    Logger.d("Debug:", "mediation log: max: customAdapter: downloadCustomAdapterConfig: JSON download failed: null response")
                    TrackingManager.getInstance().track(
                        k = "ad_tracking_dev",
                        p = "ps_custom_adapter",
                        c = "json_download_error",
                        o = "NULL_RESPONSE",
                        f = url,
                        g = "",
                        s = ""
                    )
                }
            }
        } catch (e: Exception) {
            // Reached only for errors outside the inner try blocks, such as a failure in the
            // tracking calls of the null branch.
            AdmonMediation.getInstance().getAdmonConfig().logException(e)
            TrackingManager.getInstance().track(
                k = "ad_tracking_dev",
                p = "ps_custom_adapter",
                c = "json_download_error",
                o = e.message ?: "Unknown error",
                f = url,
                g = "",
                s = ""
            )
        }
    }

    fun cancelDownloads() {
        // Setting the field to null after cancel lets a later schedule call start cleanly with
        // nothing to cancel.
        downloadJob?.cancel()
        downloadJob = null
    }

    // Get JSON config from file
    private fun loadConfigFromLocalStorage(): String? {
        // Any read error turns into null, so the caller logs it as "file not found" after this
        // method has already logged the exception.
        return try {
            DataBaseHelper.getFromFile(FILE_NAME_TO_SAVE)
        } catch (e: Exception) {
            AdmonMediation.getInstance().getAdmonConfig().logException(e)
            null
        }
    }

    // Write JSON config to a file
    private fun saveConfigToLocalStorage(jsonString: String)
    {
        try
        {
            // Exceptions are logged and swallowed here, so saveCustomAdapterConfigToFile still
            // logs that the data was saved.
            DataBaseHelper.saveToFile(FILE_NAME_TO_SAVE, jsonString)
        }
        catch (e : Exception)
        {
            AdmonMediation.getInstance().getAdmonConfig().logException(e)
        }
    }

    internal suspend fun performNetworkRequest(url: String): String? {
        // A new client is built for each request and closed in the finally block, so none is
        // shared between downloads.
        val client = io.ktor.client.HttpClient()
        return try {
            val response: io.ktor.client.statement.HttpResponse = client.request {
                this.url(url)
                this.method = io.ktor.http.HttpMethod.Get
            }

            // Only 2xx statuses return a body; for example 304 or 404 returns null after logging
            // the status code.
            if (response.status.value in 200..299) {
                response.bodyAsText()
            } else {
                Logger.d("Debug:", "HTTP Error: ${response.status.value}")
                null
            }
        } catch (e: Exception) {
            // Network or timeout errors are logged and turned into null rather than thrown to the
            // caller.
            Logger.d("Debug:", "Download failed: ${e.message}")
            null
        } finally {
            client.close()
        }
    }
}

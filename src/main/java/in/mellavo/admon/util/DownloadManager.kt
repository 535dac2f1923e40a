package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * DownloadManager are utilities that can help you download files from internet.
 * We use ktor library to fetch these files.
 */
object DownloadManager {

    /**
     * download files from given url. The download itself is delegated to the platform utilities.
     *
     * @param source - Download source url
     * @param callback - [DownloadManagerCallback] to pass the result back to the caller. In case of
     * failure, onFailure will contain the failed reason.
     */
    fun downloadFile(
        source: String,
        callback: DownloadManagerCallback,
    ) {
        // The work runs asynchronously, so this returns before the download finishes. If the
        // launch fails, onError only logs, and the callback is never called.
        ExecutorUtil.launchDefault({
            AdmonMediation.instance.utilPlatform.downloadFile(source, callback)
        }, onError = { error ->
            Logger.e("Mediation: Max:", "Could not send request to download file", error)
        })
    }

    /**
     * Sends a request to the given url with the given controller, action and data. The response is
     * passed to the callback.
     *
     * @param url - URL to send the request
     * @param controller - Controller name
     * @param action - Action name
     * @param data - Data to send
     * @param userHashParams - JSON object whose entries are added to the data
     * @param callback - [DownloadManagerCallback] to pass the result back to the caller. In case of
     * success, will return the response. In case of failure, onFailure will contain the failed reason.
     */
    fun sendRequest(
        url: String,
        controller: String,
        action: String,
        data: Map<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback,
    ) {
        ExecutorUtil.launchDefault({
            AdmonMediation.instance.utilPlatform.sendRequest(
                url,
                controller,
                action,
                data,
                userHashParams,
                callback
            )
        }, onError = { error ->
            Logger.e("Mediation: Max:", "Could not send request to fetch from server", error)
        })
    }

    /**
     * Sends a request to the given url with the given controller, action and data. The response is
     * passed to the callback.
     *
     * @param url - URL to send the request
     * @param controller - Controller name
     * @param action - Action name
     * @param data - Data to send
     * @param userHashParams - JSON object whose entries are added to the data when not already present
     * @param callback - [DownloadManagerCallback] to pass the result back to the caller. In case of
     * success, will return the response. In case of failure, onFailure will contain the failed reason.
     */
    suspend fun sendInsecureRequest(
        url: String,
        controller: String,
        action: String,
        data: MutableMap<String, String>,
        userHashParams: String,
        callback: DownloadManagerCallback,
    ) {
        // Check feature flag
        val useNative = AdmonMediation.instance.admonConfig.getExperimentVariant("admon_native_tracking_sync") == 1
        
        // Only variant 1 routes to the platform implementation. Any other value, including an
        // absent experiment, uses the ktor path below.
        if (useNative) {
            Logger.d("Util:", "DownloadManager: Using native insecure request for $url")
            // This is launched rather than awaited, so the suspend call returns before the
            // platform request completes.
            ExecutorUtil.launchDefault({ 
                AdmonMediation.instance.utilPlatform.sendInsecureRequest(
                    url, controller, action, data, userHashParams, callback
                )
            }, onError = { error ->
                 Logger.e("Mediation: Max:", "Could not send request to fetch from server", error)
            })
            return
        }

        // A fresh client is created per call. The finally block closes it on every exit path.
        val httpClient = HttpClient()

        try {
            // Parse userHashParams JSON and merge into data
            if (userHashParams.isNotEmpty()) {
                // Malformed JSON is only logged, and the request still goes out with data
                // unchanged.
                try {
                    val hashJson = Json.decodeFromString<JsonObject>(userHashParams)
                    hashJson.forEach { (key, value) ->
                        if (!data.containsKey(key)) {
                            // A JSON string is stored as its content, so "abc" becomes abc. A
                            // number like 5 is stored as the text 5.
                            data[key] = if (value is JsonPrimitive) value.content else value.toString()
                        }
                    }
                } catch (e: Exception) {
                    Logger.w("Util:", "DownloadManager: Failed to parse userHashParams: ${e.message}")
                }
            }

            // Build the payload JSON
            val payloadJson = buildJsonObject {
                // The payload shape is {"c":controller,"a":action,"d":{...}}, with every value in
                // d a string.
                put("c", controller)
                put("a", action)
                put("d", buildJsonObject {
                    data.forEach { (key, value) ->
                        put(key, value)
                    }
                })
            }

            val response = httpClient.submitForm(
                url = url,
                formParameters = Parameters.build {
                    // The whole payload travels as one url-encoded form field named data.
                    append("data", payloadJson.toString())
                }
            )

            // Only 2xx counts as success. Any other status reports, for example, "HTTP 404".
            if (response.status.value in 200..299) {
                val body = response.bodyAsText()
                Logger.d("Util:",
                    "DownloadManager: Insecure request successful for $url"
                )
                callback.onSuccess(body)
                return
            } else {
                Logger.w(
                    "Util:",
                    "DownloadManager: Insecure request failed with status ${response.status.value}"
                )
                callback.onFailure("HTTP ${response.status.value}")
                return
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Logger.e("Util:",
                "DownloadManager: Insecure request failed",
                exception = exception
            )
            // The exception message may be null, which is why onFailure takes String?.
            callback.onFailure(exception.message)
            return
        } finally {
            httpClient.close()
        }
    }
}

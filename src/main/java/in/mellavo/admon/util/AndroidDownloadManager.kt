package `in`.mellavo.admon.util

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Android network calls for UtilPlatform. They block, so they are called from a background
 * coroutine (DownloadManager). A 2xx reply body goes to onSuccess; anything else to onFailure.
 */
object AndroidDownloadManager {

    fun downloadFile(source: String, callback: DownloadManagerCallback) {
        val reply = try {
            val connection = URL(source).openConnection() as HttpURLConnection
            readReply(connection)
        } catch (e: Exception) {
            Logger.e("Util:", "AndroidDownloadManager: download failed for $source", e)
            Result.failure(e)
        }
        deliver(reply, callback)
    }

    /**
     * userHashParams entries are added to data, replacing a key data already has.
     */
    fun sendRequest(
        url: String, controller: String, action: String,
        data: Map<String, String>, userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        post(url, controller, action, data, userHashParams, true, callback)
    }

    /**
     * Same as sendRequest, but userHashParams entries are added only where data has no such key.
     */
    fun sendInsecureRequest(
        url: String, controller: String, action: String,
        data: Map<String, String>, userHashParams: String,
        callback: DownloadManagerCallback
    ) {
        post(url, controller, action, data, userHashParams, false, callback)
    }

    /**
     * Sends one form field, data={"c":controller,"a":action,"d":{...}}, every value in d a string.
     */
    private fun post(
        url: String, controller: String, action: String,
        data: Map<String, String>, userHashParams: String, replaceKeys: Boolean,
        callback: DownloadManagerCallback
    ) {
        val fields = LinkedHashMap(data)
        if (userHashParams.isNotEmpty()) {
            // Malformed JSON is only logged; the request goes out with data unchanged.
            try {
                Json.decodeFromString<JsonObject>(userHashParams).forEach { (key, value) ->
                    if (replaceKeys || !fields.containsKey(key)) {
                        fields[key] = if (value is JsonPrimitive) value.content else value.toString()
                    }
                }
            } catch (e: Exception) {
                Logger.w("Util:", "AndroidDownloadManager: Failed to parse userHashParams: ${e.message}")
            }
        }
        val payload = buildJsonObject {
            put("c", controller)
            put("a", action)
            put("d", buildJsonObject { fields.forEach { (key, value) -> put(key, value) } })
        }
        val body = "data=" + URLEncoder.encode(payload.toString(), "UTF-8")

        val reply = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            readReply(connection)
        } catch (e: Exception) {
            Logger.e("Util:", "AndroidDownloadManager: request failed for $url ($controller/$action)", e)
            Result.failure(e)
        }
        deliver(reply, callback)
    }

    private fun readReply(connection: HttpURLConnection): Result<String> {
        try {
            val status = connection.responseCode
            if (status !in 200..299) {
                return Result.failure(Exception("HTTP $status"))
            }
            return Result.success(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    // The callback runs outside the request's try, so an exception it throws is not reported
    // back to it as a failure.
    private fun deliver(reply: Result<String>, callback: DownloadManagerCallback) {
        reply.fold(
            onSuccess = { callback.onSuccess(it) },
            onFailure = { callback.onFailure(it.message) }
        )
    }
}

/*
 * Runs one blocking HTTP exchange per loadData call, copying a NetworkRequest's method, headers
 * and optional UTF-8 body onto an HttpURLConnection and returning the status code with the
 * response text; subclasses can override openConnection to supply the connection.
 */
package com.zenlaren.network

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal open class DefaultNetworkSession : NetworkSession {
    override fun loadData(url: URL, request: NetworkRequest): NetworkResponse {
        return try {
            val connection = openConnection(url).apply {
                requestMethod = request.type.toRequestMethod()
                setRequestProperty("Accept", "application/json")
                request.headers.forEach { (key, value) -> addRequestProperty(key, value) }
                // Output is enabled only when a body exists, and it is written before responseCode
                // is read, because reading the code sends the request.
                request.data?.let { payload ->
                    doOutput = true
                    outputStream.use { output -> output.write(payload.toByteArray(Charsets.UTF_8)) }
                }
            }

            val responseCode = connection.responseCode
            // Error statuses are read from errorStream; a null stream or a failed read gives an
            // empty body.
            val body = if (NetworkSession.isSuccess(responseCode)) {
                connection.inputStream
            } else {
                connection.errorStream
            }?.let { stream ->
                runCatching { BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use(BufferedReader::readText) }
                    .getOrDefault("")
            } ?: ""

            NetworkResponse(responseCode, body)
        } catch (error: IOException) {

            // Any IOException, such as a refused connection, is reported as status 500.
            NetworkResponse(500)
        }
    }

    open fun openConnection(url: URL): HttpURLConnection {
        return url.openConnection() as HttpURLConnection
    }

    private fun NetworkRequestType.toRequestMethod(): String = when (this) {
        NetworkRequestType.GET -> "GET"
        NetworkRequestType.POST -> "POST"
    }
}

// Stand-in for the UID2 SDK's HTTP session interface (com.zenlaren.network.NetworkSession), which the project's
// DefaultNetworkSession implements.
package com.zenlaren.network

import java.net.URL

interface NetworkSession {
    fun loadData(url: URL, request: NetworkRequest): NetworkResponse

    companion object {
        fun isSuccess(statusCode: Int): Boolean = statusCode in 200..299
    }
}

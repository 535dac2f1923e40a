// Stand-in for the UID2 SDK's HTTP request (com.zenlaren.network.NetworkRequest): method, headers and body.
package com.zenlaren.network

data class NetworkRequest(
    val type: NetworkRequestType,
    val headers: Map<String, String> = emptyMap(),
    val data: String? = null,
)

// Stand-in for the UID2 SDK's HTTP response (com.zenlaren.network.NetworkResponse): status code and body.
package com.zenlaren.network

data class NetworkResponse(
    val code: Int,
    val data: String = "",
)

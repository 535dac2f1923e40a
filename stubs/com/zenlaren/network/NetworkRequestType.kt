// Stand-in for the UID2 SDK's HTTP methods (com.zenlaren.network.NetworkRequestType).
package com.zenlaren.network

enum class NetworkRequestType {
    GET,
    POST,
}

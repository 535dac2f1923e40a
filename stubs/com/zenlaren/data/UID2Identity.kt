// Stand-in for the UID2 SDK's identity (com.zenlaren.data.UID2Identity): the tokens and their expiry times (epoch
// milliseconds).
package com.zenlaren.data

data class UID2Identity(
    val advertisingToken: String,
    val refreshToken: String,
    val identityExpires: Long,
    val refreshExpires: Long,
)

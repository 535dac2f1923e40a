// Stand-in for the UID2 SDK's identity status (com.zenlaren.data.IdentityStatus).
package com.zenlaren.data

enum class IdentityStatus {
    ESTABLISHED,
    EXPIRED,
    NO_IDENTITY,
    OPT_OUT,
}

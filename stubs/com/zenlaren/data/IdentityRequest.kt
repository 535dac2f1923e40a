// Stand-in for the UID2 SDK's identity request (com.zenlaren.data.IdentityRequest): the user's hashed email.
package com.zenlaren.data

sealed class IdentityRequest(val value: String) {
    class EmailHash(hash: String) : IdentityRequest(hash)
}

// Stand-in for the EvtaVio SDK's network controller (com.evtavio.sdk.plugin.ControllerInternalNetwork): wraps the
// redirect-token call in a Resource (Failed for an HTTP error or an exception).
package com.evtavio.sdk.plugin

import com.evtavio.sdk.data.network.Resource
import com.evtavio.sdk.data.responses.RedirectTokenResponse
import retrofit2.Response

class ControllerInternalNetwork {
    suspend fun getRedirectToken(adId: String): Resource<Response<RedirectTokenResponse>> =
        try {
            val response = FetchRedirectToken().fetchRedirectToken(adId)
            if (response.isSuccessful) {
                Resource.Success(response)
            } else {
                Resource.Failed(response.code(), response.message())
            }
        } catch (e: Exception) {
            Resource.Failed(null, e.toString())
        }
}

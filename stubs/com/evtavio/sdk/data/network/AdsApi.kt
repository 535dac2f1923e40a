// Stand-in for the EvtaVio server API (com.evtavio.sdk.data.network.AdsApi), a Retrofit interface on Util.BASE_URL:
// GET v2/ads/{id}/redirect-token and POST v2/ads/{id}/events, each with the API key in the x-api-key header.
package com.evtavio.sdk.data.network

import com.evtavio.sdk.data.requests.EvtavioEventRequest
import com.evtavio.sdk.data.responses.PlayBackEventResponse
import com.evtavio.sdk.data.responses.RedirectTokenResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface AdsApi {
    @GET("v2/ads/{clickthroughUrl}/redirect-token")
    suspend fun getRedirectToken(
        @Path("clickthroughUrl") clickthroughUrl: String,
        @Header("x-api-key") apiKey: String,
    ): Response<RedirectTokenResponse>

    @POST("v2/ads/{id}/events")
    suspend fun sendPlaybackIntervalEvents(
        @Path("id") id: String,
        @Body evtavioEventRequest: EvtavioEventRequest,
        @Header("x-api-key") apiKey: String,
    ): Response<PlayBackEventResponse>
}

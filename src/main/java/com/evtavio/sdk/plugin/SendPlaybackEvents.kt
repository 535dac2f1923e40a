/*
 * Sends one playback event for the given id to the ads API: it wraps the session, event type and
 * device into an EvtavioEventRequest and sends it with the instance's API key, returning the raw
 * Retrofit response and leaving status checks to the caller.
 */
package com.evtavio.sdk.plugin

import com.evtavio.sdk.data.network.RemoteDataSource
import com.evtavio.sdk.data.requests.EvtavioEventRequest
import com.evtavio.sdk.data.requests.EventDevice
import com.evtavio.sdk.data.requests.Session
import com.evtavio.sdk.data.responses.PlayBackEventResponse
import com.evtavio.sdk.di.NetworkModule
import com.evtavio.sdk.init.EvtavioInstance
import retrofit2.Response

class SendPlaybackEvents {
    suspend fun sendPlaybackEvents(
        id: String,
        session: Session,
        eventType: String,
        device: EventDevice
    ): Response<PlayBackEventResponse> {
        // A new data source and API are built on every call, so nothing is reused between events.
        val remoteDataSource = RemoteDataSource()
        val remoteAdsApi = NetworkModule.provideAdsApi(remoteDataSource)

        val evtavioEventRequest = EvtavioEventRequest(
            session = session,
            eventType = eventType,
            device = device

        )
        return remoteAdsApi.sendPlaybackIntervalEvents(
            id,
            evtavioEventRequest,
            apiKey = EvtavioInstance.getApiKey()
        )
    }

}

/*
 * Requests a redirect token for an ad, passing the ad id as the clickthrough URL parameter along
 * with the instance's API key; each call builds a new data source and API.
 */
package com.evtavio.sdk.plugin

import com.evtavio.sdk.data.network.RemoteDataSource
import com.evtavio.sdk.data.responses.RedirectTokenResponse
import com.evtavio.sdk.di.NetworkModule
import com.evtavio.sdk.init.EvtavioInstance
import retrofit2.Response

class FetchRedirectToken {
    suspend fun fetchRedirectToken(adId: String): Response<RedirectTokenResponse> {
        val remoteDataSource = RemoteDataSource()
        val remoteAdsApi = NetworkModule.provideAdsApi(remoteDataSource)
       return remoteAdsApi.getRedirectToken(clickthroughUrl = adId,EvtavioInstance.getApiKey())
    }



}

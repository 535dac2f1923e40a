// Stand-in for the EvtaVio SDK's API provider (com.evtavio.sdk.di.NetworkModule).
package com.evtavio.sdk.di

import com.evtavio.sdk.data.network.AdsApi
import com.evtavio.sdk.data.network.RemoteDataSource

object NetworkModule {
    fun provideAdsApi(remoteDataSource: RemoteDataSource): AdsApi = remoteDataSource.buildApi(AdsApi::class.java)
}

// Stand-in for the EvtaVio SDK's Retrofit factory (com.evtavio.sdk.data.network.RemoteDataSource): JSON through
// Gson, on Util.BASE_URL.
package com.evtavio.sdk.data.network

import com.evtavio.sdk.utils.Util
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RemoteDataSource {
    fun <Api> buildApi(api: Class<Api>): Api =
        Retrofit.Builder()
            .baseUrl(Util.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(api)
}

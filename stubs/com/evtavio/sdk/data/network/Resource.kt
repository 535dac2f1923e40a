// Stand-in for the EvtaVio SDK's network result wrapper (com.evtavio.sdk.data.network.Resource).
package com.evtavio.sdk.data.network

sealed class Resource<out T> {
    data class Success<out T>(val value: T) : Resource<T>()

    data class Failed(val errorCode: Int?, val errorType: String?) : Resource<Nothing>()

    object Loading : Resource<Nothing>()
}

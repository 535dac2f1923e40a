// Stand-in for the Usercentrics consent SDK (CMP): no settings server and no banner UI. Consents are
// held in memory for the services whose template ids were registered through UsercentricsMediation;
// answers come through the caller's lambdas on the main thread.
package com.usercentrics.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

object Usercentrics {
    private var sdk: UsercentricsSDK? = null

    /** A second call keeps the consents given so far and takes the new options. */
    @JvmStatic
    fun initialize(context: Context, options: UsercentricsOptions) {
        val current = sdk
        if (current == null) sdk = UsercentricsSDK(options) else current.options = options
    }

    /** Fails when initialize was not called or the options name neither a settings nor a rule set id. */
    @JvmStatic
    fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
        val current = sdk
        postToMain {
            when {
                current == null -> onFailure(UsercentricsError("Usercentrics.initialize was not called"))
                current.options.settingsId.isEmpty() && current.options.ruleSetId.isEmpty() ->
                    onFailure(UsercentricsError("UsercentricsOptions has neither a settingsId nor a ruleSetId"))
                else -> onSuccess(UsercentricsReadyStatus(current.shouldCollectConsent(), current.consents()))
            }
        }
    }

    @JvmStatic
    fun getInstance(): UsercentricsSDK =
        sdk ?: throw IllegalStateException("Usercentrics is not initialized")

    internal fun postToMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    internal fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else postToMain(block)
    }
}

// Stand-in for the Usercentrics consent SDK (CMP): the consent banner. No UI is shown; each layer
// answers on the main thread with the interaction set through setUserInteraction (DENY_ALL unless a
// run sets otherwise), or null when the SDK was not initialized.
package com.usercentrics.sdk

import android.content.Context

class UsercentricsBanner(private val context: Context) {
    companion object {
        private var userInteraction = UsercentricsUserInteraction.DENY_ALL

        @JvmStatic
        fun setUserInteraction(interaction: UsercentricsUserInteraction) {
            userInteraction = interaction
        }
    }

    fun showFirstLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) {
        show(callback)
    }

    fun showSecondLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) {
        show(callback)
    }

    private fun show(callback: (UsercentricsConsentUserResponse?) -> Unit) {
        val interaction = userInteraction
        Usercentrics.postToMain {
            val sdk = try { Usercentrics.getInstance() } catch (e: IllegalStateException) { null }
            callback(sdk?.answer(interaction))
        }
    }
}

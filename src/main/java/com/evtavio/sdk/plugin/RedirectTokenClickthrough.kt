/*
 * Opens an ad's clickthrough target: it fetches a redirect token through
 * ControllerInternalNetwork, builds a URL that carries the ad id and the token, and starts an
 * ACTION_VIEW activity for it, while a failed fetch is passed to the plugin as an error.
 */
package com.evtavio.sdk.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.evtavio.sdk.data.network.Resource
import com.evtavio.sdk.utils.Util
import com.safedk.android.utils.Logger

class RedirectTokenClickthrough {
    suspend fun openRedirectClickthrough(
        controllerInternalNetwork: ControllerInternalNetwork,
        adId: String,
        context: Context
    ) {
        val plugin = EvtavioPlugin()
        when (val response = controllerInternalNetwork.getRedirectToken(adId)) {
            is Resource.Success -> {
                // A null body or null token ends the call quietly, with no activity started and no
                // error reported.
                response.value.body()?.redirectToken?.let { redirectToken ->
                    val intent = Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "${Util.BASE_URL}v2/ads/$adId/clickthrough?redirect_token=$redirectToken"
                        )
                    )
                    // Starting an activity from a non-Activity context, such as the application
                    // context, requires FLAG_ACTIVITY_NEW_TASK.
                    if (context !is Activity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // Exceptions from startActivity, such as no installed app being able to handle
                    // the URL, are printed and swallowed.
                    try {
                        safedk_Context_startActivity(context, intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            is Resource.Failed -> {
               plugin.error("${response.errorType }")
            }

            is Resource.Loading -> {

            }
        }
    }

    companion object {
        // Logs the call, then starts the activity unless the intent is null
        @JvmStatic
        fun safedk_Context_startActivity(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}

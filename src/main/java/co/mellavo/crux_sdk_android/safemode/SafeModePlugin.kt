package co.mellavo.crux_sdk_android.safemode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

import co.mellavo.crux_sdk_android.utils.UtilLogger

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import com.safedk.android.utils.Logger

 class SafeModePlugin() {
     companion object {
         private var Log = UtilLogger()

         // Logs the call, then starts the activity if an intent is given
         @JvmStatic
         fun safedk_Context_startActivity(context: Context, intent: Intent?) {
             Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
             // The call is logged even when the intent is null, which is then ignored instead of
             // thrown.
             if (intent == null) {
                 return
             }
             context.startActivity(intent)
         }
     }

     // OBJECTS
     private var callbacks: SafeModeCallback? = null
     // Helper functions
     fun initialiseCallbacks(cbs: SafeModeCallback) {
         callbacks = cbs
     }
     // Function to restart the app
     fun restartApp(context: Context, act: Activity) {
         // Failures are only logged, so the caller gets no signal and the app keeps running.
         try {
             val packageManager: PackageManager = context.packageManager
             val intent: Intent? = packageManager.getLaunchIntentForPackage(context.packageName)
             // Without a launch intent nothing happens: no pause event and no restart.
             if (intent != null) {
                 // Use the callbacks to call the app pause event
                callbacks?.onTriggerPause()
                 // Launch a new Activity with make and restart
                 val mainActivity = intent.component

                 // Clears the existing task so the main activity starts again at its root.
                 val makeRestartActivityTask = Intent.makeRestartActivityTask(mainActivity)
                 // startActivity must run before exit, or nothing relaunches after the process
                 // ends; the 2000 ms delay lets the pause event be handled first.
                 Handler(Looper.getMainLooper()).postDelayed({
                     safedk_Context_startActivity(context, makeRestartActivityTask)
                     // Exit the current process with status 2
                     Runtime.getRuntime().exit(2)
                 }, 2000)
             }
         } catch (e: Exception) {
             Log.debug("crux", "Crux RestartApp flow in catch:" + e, null)
             e.printStackTrace()
         }

     }
     // Function to check for latest APK update
     fun checkForUpdates(context: Context) {
         // Each path reports through onUpdateAvailable or onNoUpdateAvailable; the listeners run
         // later, so results arrive after this returns.
         try {
             val appUpdateManager = AppUpdateManagerFactory.create(context)
             val appUpdateInfoTask = appUpdateManager.appUpdateInfo
             // Checks whether an update is available
             appUpdateInfoTask.addOnSuccessListener(
                 object : OnSuccessListener<AppUpdateInfo?> {
                     override fun onSuccess(appUpdateInfo: AppUpdateInfo?) {
                         // Only UPDATE_AVAILABLE counts; any other availability state is reported
                         // as no update.
                         if (appUpdateInfo!!.updateAvailability()
                             == UpdateAvailability.UPDATE_AVAILABLE
                         ) {
                             callbacks?.onUpdateAvailable();
                         } else {
                             callbacks?.onNoUpdateAvailable();
                         }
                     }
                 })
             // A failed Play lookup is reported as no update, so callers cannot tell a failure
             // from an up-to-date app.
             appUpdateInfoTask.addOnFailureListener(OnFailureListener {
                 // Error while trying to reach Google Play and get data for availability
                 callbacks?.onNoUpdateAvailable();
             })
         } catch (e: Exception) {
             callbacks?.onNoUpdateAvailable();
             Log.debug("crux", "Crux Update check flow in catch: $e", null)
         }
     }

 }

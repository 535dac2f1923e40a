/*
 * Reads a legacy file named gid-source, trying the admon directory first, then app_flutter with a
 * flutter- prefix, and returns empty text if neither is read.
 */
package `in`.mellavo.admon.feature.historicalClient

import android.app.Activity

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidFileManager
import `in`.mellavo.admon.util.Logger

import java.io.File

internal object MigrationManger {

    fun readFile(gid:Int, source:String):String {
        // With no admon directory it returns empty at once, so the flutter location is never
        // tried.
        val fileLocation =  AndroidFileManager.admonDirectory?: run{
            return ""
        }

        // reading from old location admon/filename
        val oldFile = File(fileLocation, "$gid-$source")
        try {
            if(oldFile.exists()){
                return oldFile.readText()
            }
        } catch (e:Exception) {
            // A read failure is only logged, and the lookup falls through to the flutter path.
            Logger.e("Feature:", "HistoricalClient: MigrationManger readFile $gid-$source", e)
        }

        // reading from old flutter location app_flutter/flutter-filename
        val activity: Activity? =AdmonMediationSettings.instance.activity
        // app_flutter is resolved as a sibling of filesDir, inside filesDir's parent directory.
        val oldDirectory = File(activity!!.filesDir.parent, "app_flutter")
        val oldFlutterFile = File(oldDirectory,"flutter-$gid-$source")

        try {
            if(oldFlutterFile.exists()){
                return oldFlutterFile.readText()
            }
        } catch (e:Exception){
            Logger.e("Feature:", "HistoricalClient: MigrationManger readFile flutter-$gid-$source", e)
        }

        return ""
    }
}

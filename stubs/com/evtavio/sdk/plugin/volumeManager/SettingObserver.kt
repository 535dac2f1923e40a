// Stand-in for the EvtaVio SDK's system-settings observer (com.evtavio.sdk.plugin.volumeManager.SettingObserver):
// each change (volume included) goes to the volume watcher, AndroidEvtavioApi.
package com.evtavio.sdk.plugin.volumeManager

import android.content.Context
import android.database.ContentObserver
import android.os.Handler

class SettingObserver(
    private val context: Context,
    handler: Handler,
) : ContentObserver(handler) {
    private val settingChangeCallback: OnSettingChangeCallback = AndroidEvtavioApi()

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        settingChangeCallback.callback(context)
    }
}

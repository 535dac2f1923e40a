// Stand-in for the EvtaVio SDK's settings-change hook (com.evtavio.sdk.plugin.volumeManager.OnSettingChangeCallback).
package com.evtavio.sdk.plugin.volumeManager

import android.content.Context

interface OnSettingChangeCallback {
    fun callback(context: Context)
}

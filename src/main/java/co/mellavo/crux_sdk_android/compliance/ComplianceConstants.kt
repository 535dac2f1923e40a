package co.mellavo.crux_sdk_android.compliance

import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel

/**
 * Constants for the Usercentrics CMP, loaded by CompliancePlugin.init for the settings (or rule
 * set) id in use; this game has one set for every id.
 */
object ComplianceConstants {
    /** Log level given to Usercentrics. */
    var USERCENTRIC_LOG: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE
        private set

    /**
     * Template id of the marketing data-processing service whose consent Usercentrics mediates to
     * Firebase. No id's template is known here, so it stays empty.
     */
    var MARKETING_DPS: String = ""
        private set

    fun load(id: String) {
    }
}

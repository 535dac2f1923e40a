// Stand-in for the Usercentrics consent SDK (CMP): the options given to Usercentrics.initialize.
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel

class UsercentricsOptions(
    var settingsId: String = "",
    var ruleSetId: String = "",
    var loggerLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE,
    var consentMediation: Boolean = false
)

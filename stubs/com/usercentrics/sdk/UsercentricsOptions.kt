// Stand-in for the Usercentrics consent SDK (CMP): the options given to Usercentrics.initialize. No log is kept here
// and the consent is held for the mediated services in any case, so the logger level and consentMediation are not kept.
package com.usercentrics.sdk

import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel

class UsercentricsOptions(
    val settingsId: String = "",
    val ruleSetId: String = "",
    loggerLevel: UsercentricsLoggerLevel = UsercentricsLoggerLevel.NONE,
    consentMediation: Boolean = false
)

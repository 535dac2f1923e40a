// Stand-in for the Usercentrics consent SDK (CMP): its log levels.
package com.usercentrics.sdk.models.common

enum class UsercentricsLoggerLevel { NONE, ERROR, WARNING, DEBUG }

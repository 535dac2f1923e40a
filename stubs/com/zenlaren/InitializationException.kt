// Stand-in for the UID2 SDK's init error (com.zenlaren.InitializationException), thrown by a second
// UID2Manager.init.
package com.zenlaren

class InitializationException(message: String? = null) : Exception(message)

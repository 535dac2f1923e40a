package co.mellavo.crux_sdk_android.configProvider

/**
 * The game's global settings for the crux SDK, given to ConfigProvider.initialiseSDKConfig.
 */
class GlobalSettings

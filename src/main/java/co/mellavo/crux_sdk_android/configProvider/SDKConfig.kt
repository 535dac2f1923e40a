package co.mellavo.crux_sdk_android.configProvider

/**
 * The crux SDK's configuration; g is filled from ConfigProvider.initialiseSDKConfig.
 */
class SDKConfig(var g: GlobalSettings?)

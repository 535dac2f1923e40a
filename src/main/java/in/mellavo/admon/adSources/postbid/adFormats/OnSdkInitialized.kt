/*
 * Passes a network's SDK-initialized notice on to networkInitSuccess with its name.
 */
package `in`.mellavo.admon.adSources.postbid.adFormats

suspend fun PbAdModel.onSdkInitialized(network: String) {
    networkInitSuccess(network)
}

package `in`.mellavo.admon.util

/**
 * The result of the download operation as a callback.
 */
interface DownloadManagerCallback {
    fun onSuccess(data: String)
    /**
     * error may be null when the failure carries no message.
     */
    fun onFailure(error: String?)
}

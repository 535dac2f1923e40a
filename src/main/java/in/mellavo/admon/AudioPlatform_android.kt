package `in`.mellavo.admon

/**
 * Android actual for the shared declaration. Each call creates a new AndroidAudioPlatform.
 */
actual fun getAudioPlatform(): AudioPlatform {
    return AndroidAudioPlatform()
}

package `in`.mellavo.admon

/**
 * Android platform. Each call creates a new AndroidAudioPlatform.
 */
fun getAudioPlatform(): AudioPlatform {
    return AndroidAudioPlatform()
}

/*
 * Holds four integer UI settings, each starting at zero.
 */
package `in`.mellavo.admon.audioMediation.audio.model

class EvtaVioUiConfig {
    var evtaVioBannerUi = 0
    var adRectangle = 0
    var adSkip = 0
    var adTimerRectangle = 0
}

// Stand-in for the EvtaVio SDK's banner sizes (com.evtavio.sdk.enums.BannerSize).
package com.evtavio.sdk.enums

enum class BannerSize {
    MEDIUM_RECTANGLE,
}

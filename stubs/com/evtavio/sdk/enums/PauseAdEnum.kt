// Stand-in for the EvtaVio SDK's pause reasons (com.evtavio.sdk.enums.PauseAdEnum).
package com.evtavio.sdk.enums

enum class PauseAdEnum {
    PhoneVolumeLowered,
    AppInBackground,
}

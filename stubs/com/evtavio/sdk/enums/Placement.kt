// Stand-in for the EvtaVio SDK's ad placement kinds (com.evtavio.sdk.enums.Placement).
package com.evtavio.sdk.enums

enum class Placement {
    SKIPPABLE,
}

// Stand-in for the EvtaVio SDK's host-language kinds (com.evtavio.sdk.enums.LanguageType).
package com.evtavio.sdk.enums

enum class LanguageType {
    JAVA,
}

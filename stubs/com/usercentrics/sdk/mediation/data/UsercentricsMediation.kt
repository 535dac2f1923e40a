// Stand-in for the Usercentrics consent SDK (CMP): consent mediation. Keeps the Firebase template id,
// whose service's consent the stand-in then holds.
package com.usercentrics.sdk.mediation.data

object UsercentricsMediation {
    private var firebaseTemplateId = ""

    @JvmStatic
    fun setFirebaseTemplateId(templateId: String) {
        firebaseTemplateId = templateId
    }

    internal fun templateIds(): List<String> =
        if (firebaseTemplateId.isEmpty()) emptyList() else listOf(firebaseTemplateId)
}

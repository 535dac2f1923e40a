package `in`.mellavo.admon.mediation.max

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil

suspend fun updateUserIdentifier(userId: String, controller: MaxController) {
    // Without a valid user id, the config's sync id is used instead
    val userIdentifier = if (!MediationUtil.isValidString(userId)) {
        // The sync id is passed on without the validity check applied to userId.
        AdmonMediation.instance.admonConfig.syncId()
    } else {
        userId
    }
    controller.maxPlatform.updateUserIdentifier(userIdentifier)
}

/*
 * Rejects a friend request by id, then clears the pending-request flag and shows a toast; a
 * failure leaves the flag unchanged and is logged only in debug.
 */
package com.telravo.app.features.profile

import com.telravo.app.api.FriendApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast

internal suspend fun rejectFriend(applyId: Long, model: FriendProfileScreenModel) {
    try {
        FriendApi.applyReject(applyId)
        model._hasPendingRequest.value = false
        AppToast.show("已拒绝好友申请")
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [FriendProfile] " + "拒绝好友申请失败: ${e.message}")
        }
    }
}

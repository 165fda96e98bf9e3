/*
 * Unblocks uid on the server, then clears the blocked flag and shows a toast; on failure the flag
 * stays set.
 */
package com.telravo.app.features.profile

import com.telravo.app.api.FriendApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast

internal suspend fun FriendProfileScreenModel.unblockFriendAction(uid: String) {
    try {
        FriendApi.removeBlack(uid)
        _isBlocked.value = false
        AppToast.show("已取消拉黑")
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [FriendProfile] 取消拉黑失败: ${e.message}")
        }
    }
}

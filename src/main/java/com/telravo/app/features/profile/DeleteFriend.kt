/*
 * Removes a friend via FriendApi, clears the model's friend flag, shows a toast and calls onDone;
 * a failure skips all of those steps.
 */
package com.telravo.app.features.profile

import com.telravo.app.api.FriendApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast

internal suspend fun deleteFriend(
    uid: String,
    model: FriendProfileScreenModel,
    onDone: () -> Unit,
) {
    try {
        FriendApi.delFriend(uid)
        model._isFriend.value = false
        AppToast.show("已删除好友")
        onDone()
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [FriendProfile] " + "删除好友失败: ${e.message}")
        }
    } finally {
        // Reset on every exit, including a thrown failure.
        model._isDeletingFriend.value = false
    }
}

/*
 * Sends a friend request to uid with the search source and a fixed greeting, marks the request as
 * sent, and shows a toast matching the outcome. An auto-accepted request also refreshes the friend
 * state. The sending flag is cleared in finally whatever happens.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.FriendApi
import com.telravo.app.api.model.FriendSource
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast

internal suspend fun ChatScreenModel.sendFriendVerificationOnce(uid: String) {
    try {
        // 返回 true 表示对方已自动通过
        val autoAccepted = FriendApi.apply(
            uid,
            FriendSource.SEARCH,
            "请求添加好友",
            ""
        )
        // This line is reached only when apply returns without throwing, so a failed request never
        // sets the sent flag.
        _friendVerifySent.value = true
        if (autoAccepted) {
            refreshFriendStateAfterAutoAccept(uid)
            AppToast.show("已添加为好友")
        } else {
            AppToast.show("好友验证请求已发送")
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] 发送好友验证失败: ${e.message}")
        }
        AppToast.show("发送失败，请稍后重试")
    } finally {
        // Running in finally, this resets the flag after success and after any caught exception
        // alike.
        _sendingFriendVerify.value = false
    }
}

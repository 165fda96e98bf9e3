/*
 * Sends a follow or unfollow request for uid and broadcasts FollowChanged only on success; a
 * failure reverts _isFollowing to the opposite of newFollow.
 */
package com.telravo.app.features.profile

import com.telravo.app.api.FriendApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

internal suspend fun toggleFollow(newFollow: Boolean, uid: String, model: FriendProfileScreenModel) {
    try {
        if (newFollow) {
            FriendApi.follow(uid)
        } else {
            FriendApi.unfollow(uid)
        }
        AppEventBus.post(AppEvent.FollowChanged(uid, newFollow))
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [FriendProfile] " + "关注操作失败: ${e.message}")
        }
        // 回滚乐观更新
        model._isFollowing.value = !newFollow
    }
}

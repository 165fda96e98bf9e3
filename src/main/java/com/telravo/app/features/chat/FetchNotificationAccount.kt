/*
 * Loads a notification account's profile and applies it to the chat header. The display name and
 * avatar are set when they are non-blank, and a subtitle is chosen by level. A null result or any
 * exception is only logged when the debug flag is on, and the current header values stay.
 */
package com.telravo.app.features.chat

import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.config.AppConfig

internal suspend fun ChatScreenModel.fetchNotificationAccount(uid: String) {
    try {
        val account = AppConfigApi.getNotificationAccount(uid, false)
        if (account != null) {
            _notificationAccount.value = account
            if (AppConfig.App.debug)
                println("🟢 [ChatSM] 系统号详情加载成功: userID=${account.userID}, nickname=${account.nickname}, faceURL=${account.faceURL}, level=${account.appMangerLevel}")
            // 覆盖显示名称
            if (account.nickname.isNotBlank()) {
                _displayName.value = correctServerDisplayName(account.nickname)
            }
            // 覆盖头像
            if (account.faceURL.isNotBlank() && account.faceURL != _displayFaceURL.value) {
                // The avatar state is written only when the URL differs from the one shown.
                _displayFaceURL.value = account.faceURL
            }
            // 系统号副标题：根据 appMangerLevel 区分
            _peerSubtitle.value = when (account.appMangerLevel) {
                // Levels 3 and 4 get their own subtitles, and any other level gets the default
                // one.
                3 -> "通知管理员"
                4 -> "超级管理员"
                else -> "系统通知"
            }
        } else {
            if (AppConfig.App.debug)
                println("🟡 [ChatSM] 系统号详情为空: $uid")
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug)
            println("🟡 [ChatSM] 系统号详情请求失败: ${e.message}")
    }
}

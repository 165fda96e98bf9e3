package com.telravo.app.features.home

import androidx.compose.runtime.State

import com.telravo.app.features.notification.NotificationBadgeManager

// 已登录时初始化徽章管理器。
private fun initBadgesWhenLoggedIn(isLoggedIn: State<Boolean>) {
    // Reads state once per call, so a later login needs another call.
    if (isLoggedIn.value) {
        NotificationBadgeManager.init()
    }
}

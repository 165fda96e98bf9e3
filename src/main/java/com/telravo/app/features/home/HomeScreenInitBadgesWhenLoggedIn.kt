package com.telravo.app.features.home


import com.telravo.app.features.notification.NotificationBadgeManager

// 已登录时初始化徽章管理器。
internal fun initBadgesWhenLoggedIn(isLoggedIn: Boolean) {
    // Reads the flag once per call, so a later login needs another call.
    if (isLoggedIn) {
        NotificationBadgeManager.init()
    }
}

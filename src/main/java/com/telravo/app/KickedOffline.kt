/*
 * Handles being logged out by another session: the local logout is awaited before the
 * KickedOffline event is posted, so the event follows the cleared login state.
 */
package com.telravo.app

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.service.AuthService

/**
 * 被顶号下线：先清除本地登录态，再发出 [AppEvent.KickedOffline] 事件。
 */
internal suspend fun handleKickedOffline() {
    AuthService.handleForcedLogout()
    AppEventBus.post(AppEvent.KickedOffline)
}

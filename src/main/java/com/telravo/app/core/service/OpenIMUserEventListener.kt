/*
 * Forwards OpenIM SDK user callbacks to AppEventBus, wrapping a self-profile update or a user
 * status change unchanged in the matching AppEvent, with no parsing or stored state.
 */
package com.telravo.app.core.service

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.openim.OpenIMUserInfo
import com.telravo.app.openim.OpenIMUserListener
import com.telravo.app.openim.OpenIMUserStatusInfo

/**
 * 用户事件监听器实现类
 *
 * 职责：接收 OpenIM SDK 用户事件回调，转发到 AppEventBus
 */
class OpenIMUserEventListener : OpenIMUserListener {

    /** 用户信息变更 */
    override fun onSelfInfoUpdated(userInfo: OpenIMUserInfo) {
        AppEventBus.post(AppEvent.SelfInfoUpdated(userInfo))
    }

    /** 用户在线状态变更 */
    override fun onUserStatusChanged(statusInfo: OpenIMUserStatusInfo) {
        AppEventBus.post(AppEvent.UserStatusChanged(statusInfo))
    }
}

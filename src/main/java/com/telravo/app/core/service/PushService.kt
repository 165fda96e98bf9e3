/*
 * Lets login code drop the previous offline push registration by delegating to
 * PushManager.unregister.
 */
package com.telravo.app.core.service

import com.telravo.app.core.push.PushManager

/** 推送注册的登录期入口。 */
object PushService {
    /** 清理上一次的离线推送注册（注销厂商 token 并通知服务端），登录成功后再重新注册。 */
    fun clearOfflinePushRegistration() {
        PushManager.unregister()
    }
}

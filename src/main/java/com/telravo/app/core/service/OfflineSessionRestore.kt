/*
 * Adapts the callback-based OpenIMService.login, called with true as the third argument, into a
 * cancellable suspend call that yields the success flag.
 */
package com.telravo.app.core.service

import com.telravo.app.core.config.AppConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** 以离线方式登录 OpenIM，返回是否成功。 */
internal suspend fun restoreOfflineSession(expectedUserId: String, imToken: String): Boolean =
    suspendCancellableCoroutine { cont ->
        OpenIMService.login(expectedUserId, imToken, true) { ok, msg ->
            if (cont.isActive) cont.resume(ok)
            // The failure is already delivered as false above, so it is only logged here.
            if (!ok) {
                if (AppConfig.App.debug) println("🟡 [AuthService] 离线本地登录失败: $msg")
            }
        }
    }

/*
 * A single suspend call to VipApi.getPermissions, so callers can treat null as permissions being
 * unavailable.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.api.VipApi
import com.telravo.app.api.model.VipPermissions
import java.util.concurrent.CancellationException

/**
 * 拉取 VIP 权益；除取消外的任何异常都退化为 null，不向调用方抛出。
 */
internal suspend fun fetchPermissions(): VipPermissions? = try {
    VipApi.getPermissions()
} catch (e: CancellationException) {
    // Coroutine cancellation passes through untouched.
    throw e
} catch (_: Exception) {
    null
}

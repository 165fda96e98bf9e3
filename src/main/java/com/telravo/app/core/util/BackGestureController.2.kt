package com.telravo.app.core.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf

/**
 * 顶层屏标记：当前前台 entry 为 true，已被覆盖的底层 entry 为 false ⇒ [BackInterceptor] 在底层静默，
 * 由顶屏接管返回键。
 */
val LocalIsTopScreen = compositionLocalOf { true }

/**
 * 在组合期向 [BackGestureController] 注册一层返回处理，离开组合时按 [id] 取消自己。
 * - 仅当 [enabled] 且 [LocalIsTopScreen] 为 true 时才真正登记；被覆盖的底层静默。
 * - effect 只以是否登记为 key，[id]/[onBack] 变化不会重新登记。
 *
 * @param enabled 是否拦截返回。
 * @param id 本层的稳定标识。
 * @param onBack 返回时触发的回调。
 */
@Composable
fun BackInterceptor(
    enabled: Boolean,
    id: String,
    onBack: () -> Unit
) {
    // Disabled collapses the key to false, so the registration is disposed when enabled turns off
    // or the screen is covered.
    val isTopScreen = if (enabled) LocalIsTopScreen.current else false
    DisposableEffect(isTopScreen) {
        if (isTopScreen) BackGestureController.register(id, onBack)
        // Unregisters only what this pass registered; a silent layer never calls unregister.
        onDispose { if (isTopScreen) BackGestureController.unregister(id) }
    }
}

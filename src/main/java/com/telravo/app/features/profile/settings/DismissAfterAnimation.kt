package com.telravo.app.features.profile.settings

/**
 * 关闭弹层：等待一个 UI 动画周期（300ms）再触发回调。
 */
internal suspend fun dismissAfterAnimation(onDismiss: () -> Unit) {
    // If the coroutine is cancelled during the delay, onDismiss is not called.
    kotlinx.coroutines.delay(300) // 等一个 UI 动画周期再关闭
    onDismiss()
}

/*
 * Waits 300 ms, then calls onDismiss so a closing animation can run first.
 */
package com.telravo.app.features.profile.settings

import kotlinx.coroutines.delay

/**
 * 带动画的关闭
 */
private suspend fun dismissWithAnimation(onDismiss: () -> Unit) {
    delay(300)
    onDismiss()
}

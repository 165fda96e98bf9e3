/*
 * On disposal, invokes the screen's optional overlay callback with false, and does nothing when
 * that callback is null.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.DisposableEffectResult

/**
 * 组件销毁时通知 overlay 已关闭。
 */
class OverlayOpenDisposable(private val screen: RoleFeedScreen) : DisposableEffectResult {
    override fun dispose() {
        screen.onOverlayOpenChanged?.invoke(false)
    }
}

/*
 * Runs tap detection on the profile header with an empty onTap, so recognised taps are consumed
 * here and nothing else happens.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// 头部的点击手势：onTap 为空操作。
internal object ProfileHeaderTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}

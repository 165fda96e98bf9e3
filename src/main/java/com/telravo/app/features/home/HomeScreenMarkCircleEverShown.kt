/*
 * Latches a Compose state flag once circle is enabled.
 */
package com.telravo.app.features.home

import androidx.compose.runtime.MutableState

// 首次启用 circle 标志后将其锁定为真，之后标志关闭也不会再复位。
private fun markCircleEverShown(
    circleEnabled: Boolean,
    circleEverShown: MutableState<Boolean>,
) {
    // A false flag skips the write, keeping any earlier true.
    if (circleEnabled) {
        circleEverShown.value = true
    }
}

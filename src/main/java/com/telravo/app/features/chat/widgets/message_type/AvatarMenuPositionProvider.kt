/*
 * Places the avatar popup above its anchor, centered on it and clamped so it stays inside the
 * window.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * 头像菜单定位器：
 * X轴：居中对齐头像，不小于 leftMarginPx，且尽量不超出窗口右边
 * Y轴：锚点上方 gapPx 处，不超出窗口顶部
 */
internal class AvatarMenuPositionProvider(
    private val gapPx: Int,
    private val leftMarginPx: Int
) : PopupPositionProvider {
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        // Example: an anchor at left 100 with width 40 and a popup 120 wide give 100 + (40 - 120)
        // / 2 = 60.
        val popupX = anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2
        val popupY = anchorBounds.top - popupContentSize.height - gapPx
        // Raising maxX to at least leftMarginPx keeps the coerceIn range non-empty when the popup
        // is wider than the window, and x then pins to leftMarginPx.
        val maxX   = (windowSize.width - popupContentSize.width).coerceAtLeast(leftMarginPx)
        return IntOffset(
            x = popupX.coerceIn(leftMarginPx, maxX),
            y = popupY.coerceAtLeast(0)
        )
    }
}

/*
 * Places the message long-press menu next to its bubble. Compose calls calculatePosition with the
 * bubble's bounds and the menu's measured size.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * 消息菜单定位：优先放在气泡上方，上方放不下时放到下方；自己的消息右对齐，对方的左对齐，并限制在窗口内。
 */
internal class MessageMenuPositionProvider(
    private val isSelf: Boolean,
    private val gapPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // For own messages the menu's right edge lines up with the bubble's right edge; for other
        // messages the left edges line up.
        val x = if (isSelf) anchorBounds.right - popupContentSize.width else anchorBounds.left
        val above = anchorBounds.top - gapPx - popupContentSize.height
        // The menu goes above the bubble whenever it fits. With top 300, gap 8 and menu height
        // 120, y is 172. With top 100 the result would be -28, so the menu goes to bottom plus gap
        // instead. Both coordinates are then clamped into the window.
        val y = if (above >= 0) above else anchorBounds.bottom + gapPx
        return IntOffset(
            x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}

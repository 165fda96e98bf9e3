/*
 * Builds 24×24 single-path icons in one flat color and exposes three as lazy top-level values.
 * Each ImageVector is built at most once, on first read. The rounded flag picks a rounded square
 * or a near-full circle.
 */
package com.telravo.app.core.thirdparty

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * 第三方登录品牌图标（占位图形）：微信绿色圆、抖音黑色圆角方块、Apple 灰色圆。
 */
private fun placeholderIcon(name: String, color: Color, rounded: Boolean): ImageVector =
    ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
        .path(fill = SolidColor(color)) {
            // Square inset 2 from each edge with corner radius 4: straight edges run from 6 to 18,
            // and each arcTo turns one corner.
            if (rounded) {
                moveTo(6f, 2f); lineTo(18f, 2f); arcTo(4f, 4f, 0f, false, true, 22f, 6f)
                lineTo(22f, 18f); arcTo(4f, 4f, 0f, false, true, 18f, 22f)
                lineTo(6f, 22f); arcTo(4f, 4f, 0f, false, true, 2f, 18f)
                lineTo(2f, 6f); arcTo(4f, 4f, 0f, false, true, 6f, 2f); close()
            } else {
                // The arc ends at 11.99, not 12, because an arc whose end equals its start draws
                // nothing. With the large-arc flag it sweeps almost the whole radius-10 circle
                // around (12, 12), and close() seals the gap.
                moveTo(12f, 2f); arcTo(10f, 10f, 0f, true, true, 11.99f, 2f); close()
            }
        }
        .build()

val weChatBrandIcon: ImageVector by lazy { placeholderIcon("WeChat", Color(0xFF07C160), rounded = false) }

val douyinBrandIcon: ImageVector by lazy { placeholderIcon("Douyin", Color(0xFF161823), rounded = true) }

val appleLogoIcon: ImageVector by lazy { placeholderIcon("Apple", Color(0xFF6B7280), rounded = false) }

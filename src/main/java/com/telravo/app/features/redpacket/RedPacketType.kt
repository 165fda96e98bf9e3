/*
 * Three red packet kinds, each carrying a display label and an accent color.
 */
package com.telravo.app.features.redpacket

import androidx.compose.ui.graphics.Color

enum class RedPacketType(
    val label: String,
    val accent: Color,
) {
    LUCKY("手气红包", Color(0xFFFA3C3C)),
    NORMAL("普通红包", Color(0xFFB21FA8)),
    EXCLUSIVE("专属红包", Color(0xFF00C4A7)),
}

package com.telravo.app.features.miniprogram

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.flow.StateFlow

/**
 * 小程序入口统一模型。
 */
class MiniProgramEntry(
    val id: String,
    val name: String,
    val icon: ImageVector,
    val iconTint: Color,
    val iconBg: Color,
    val badgeFlow: StateFlow<Int>? = null,
    val requiresMall: Boolean = false,
    val requiresMerchantNotice: Boolean = false,
    val destination: (() -> Screen)? = null,
    val shortcut: (() -> Unit)? = null,
    /** 可选自定义图标 URL：非空白时优先于 [icon] 显示。 */
    val iconUrl: String = "",
)

package com.telravo.app.features.profile.settings

import androidx.compose.ui.graphics.Color

/** 变更类型标签样式 */
internal data class ChangeTypeStyle(val label: String, val color: Color, val bg: Color)

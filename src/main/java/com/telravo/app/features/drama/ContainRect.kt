package com.telravo.app.features.drama

/**
 * 容器内的矩形：宽、高与下沿。
 * contain 适配后的显示宽高与画面底边位置（px）。
 */
internal data class ContainRect(
    val w: Float,
    val h: Float,
    val bottom: Float,
)

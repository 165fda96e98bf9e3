package com.telravo.app.features.chat.editor

import androidx.compose.ui.graphics.ImageBitmap

/**
 * 裁剪编辑会话中的状态：
 * - [working]：当前工作图。
 * - [original]：本轮裁剪会话开始前的图。
 * - [frame]：当前裁剪框。
 * - [changed]：本轮会话内是否发生过裁剪。
 */
internal data class CropSession(
    val working: ImageBitmap,
    val original: ImageBitmap,
    val frame: CropFrame,
    val changed: Boolean,
)

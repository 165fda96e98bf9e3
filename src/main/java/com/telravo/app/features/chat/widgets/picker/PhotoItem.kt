package com.telravo.app.features.chat.widgets.picker

/**
 * 多媒体 Picker — 单项选择结果。
 */
data class PhotoItem(
    val id: String,
    val mediaType: MediaType = MediaType.IMAGE,
    val durationMs: Long = 0L,
    val isOriginal: Boolean = false
) {
}

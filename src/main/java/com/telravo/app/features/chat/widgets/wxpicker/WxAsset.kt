package com.telravo.app.features.chat.widgets.wxpicker

import com.telravo.app.features.chat.widgets.picker.MediaType

/** 相册里的一项：[id] 为 content URI 字符串，视频带时长（毫秒）。 */
data class WxAsset(
    val id: String,
    val type: MediaType,
    val durationMs: Long = 0L,
)

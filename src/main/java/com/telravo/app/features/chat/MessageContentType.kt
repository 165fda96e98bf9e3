package com.telravo.app.features.chat

/** OpenIM 消息内容类型（与 SDK 的 contentType 取值一致）。 */
object MessageContentType {
    const val TEXT = 101
    const val PICTURE = 102
    const val VOICE = 103
    const val VIDEO = 104
    const val AT_TEXT = 106
    const val MERGER = 107
    const val CARD = 108
    const val LOCATION = 109
    const val CUSTOM = 110
    const val QUOTE = 114
    const val FACE = 115
}

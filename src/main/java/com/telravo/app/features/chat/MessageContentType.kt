package com.telravo.app.features.chat

/** OpenIM 消息内容类型（与 SDK 的 contentType 取值一致）。 */
object MessageContentType {
    const val LOCATION = 109
}

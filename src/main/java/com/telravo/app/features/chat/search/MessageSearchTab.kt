/*
 * Defines the categories that matchesTab filters on, each paired with its label text.
 */
package com.telravo.app.features.chat.search

enum class MessageSearchTab(
    val label: String,
) {
    ALL("全部消息"),
    TEXT("文字消息"),
    IMAGE("图片消息"),
    MEDIA("媒体消息"),
    RED_PACKET("红包消息"),
    TRANSFER("转账消息"),
}

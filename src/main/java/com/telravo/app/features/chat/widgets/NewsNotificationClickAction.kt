/*
 * Binds one message to a required news-notification handler, producing a no-argument click
 * callback.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 新闻通知点击操作实现
 */
internal class NewsNotificationClickAction(
    private val onNewsNotificationClick: (MessageItemUI) -> Unit,
    private val msg: MessageItemUI
) : () -> Unit {
    override fun invoke() {
        // The handler is non-null, so every click forwards the message.
        onNewsNotificationClick(msg)
    }
}

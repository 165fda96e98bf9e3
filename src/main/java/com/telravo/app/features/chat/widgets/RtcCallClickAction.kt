/*
 * Binds one message to a required callback, giving a no-argument action that always calls it with
 * that stored message.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * RTC 音视频通话消息点击处理器。
 *
 */
internal class RtcCallClickAction(
    private val onRtcCallClick: (MessageItemUI) -> Unit,
    private val msg: MessageItemUI,
) : () -> Unit {
    override fun invoke() {
        onRtcCallClick(msg)
    }
}

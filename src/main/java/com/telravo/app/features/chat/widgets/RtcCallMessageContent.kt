/*
 * Renders an RTC call message; when a click callback exists, RtcCallMessageItem gets a no-argument
 * action bound to this message, otherwise it gets null.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.RtcCallMessageItem

/**
 * RTC 音视频通话消息内容壳类。
 *
 */
internal class RtcCallMessageContent(
    private val msg: MessageItemUI,
    private val onRtcCallClick: ((MessageItemUI) -> Unit)?,
) {
    @Composable
    fun Content() {
        // onRtcCallClick is a private val, so the null check smart-casts it to the non-null type
        // RtcCallClickAction needs.
        val onRtcClick: (() -> Unit)? = if (onRtcCallClick != null) {
            // Keyed on callback and message, remember keeps one action instance across
            // recompositions and builds a new one only when either key changes.
            remember(onRtcCallClick, msg) {
                RtcCallClickAction(onRtcCallClick, msg)
            }
        } else {
            null
        }
        RtcCallMessageItem(msg, onRtcClick)
    }
}

/*
 * Completes a text send by writing directly into the screen model's message list, input field and
 * draft, then calling the scroll callback. It keeps no state of its own.
 */
package com.telravo.app.features.chat.readonly

import androidx.compose.ui.text.input.TextFieldValue
import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMMessageParser
import com.telravo.app.openim.OpenIMMessageSendCallback

/**
 * sendMessage 回调简化包装:
 *  - onSuccess →  把返回 JSON 解析成 MessageItemUI 后合并到本地 List(按 clientMsgID 去重、按 sendTime 排序)
 *  - onError   →  debug 模式下控制台打印
 */
internal class ReadOnlyChatSendTextCallback(
    private val model: ReadOnlyChatScreenModel,
    private val onSuccessScrollToBottom: () -> Unit
) : OpenIMMessageSendCallback {
    override fun onProgress(progress: Long) = Unit
    override fun onSuccess(data: String?) {
        // If the response cannot be parsed, the method returns here, so the input and draft stay
        // as typed and no scroll happens.
        val info = OpenIMMessageParser.parseMessage(data) ?: return
        val item = info.toUI(model.getCurrentUserID(), model.isGroup)
        // The new item is appended last before deduplication. distinctBy keeps the first
        // occurrence, so an existing entry with the same clientMsgID wins over the returned one.
        model._messages.value = (model._messages.value + item)
            .distinctBy { it.clientMsgID }
            .sortedBy { it.sendTime }
        model._inputText.value = TextFieldValue("")
        model.clearDraft()                  // ⏱️ 发送后清除草稿
        onSuccessScrollToBottom()
    }

    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] sendMessage 失败: $code $error")
    }
}

/*
 * Keeps the draft text only for the success log line.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMLoginCallback

/** 保存草稿最小化回调。 */
internal class SaveDraftCallback(private val draft: String) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        // take(20) prints at most the first 20 characters; a shorter draft prints whole.
        if (AppConfig.App.debug) println("🟢 [ReadOnlyChatSM] 草稿已保存 draft=${draft.take(20)}")
    }
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] 草稿保存失败: $code $error")
    }
}

/*
 * Implements OpenIMLoginCallback so it can be passed to a draft-clearing call; success returns
 * Unit and does nothing else.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMLoginCallback

/** 清除草稿回调，失败时仅在调试模式下打印日志。 */
internal class ClearDraftCallback : OpenIMLoginCallback {
    override fun onSuccess(data: String?) = Unit
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) println("🟡 [ReadOnlyChatSM] 清除草稿失败: $code $error")
    }
}

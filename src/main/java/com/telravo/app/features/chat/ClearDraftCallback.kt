/*
 * Ignores a successful draft clear; on failure it only prints the code and message when
 * AppConfig.App.debug is set, otherwise it drops the error.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMLoginCallback

/** clearDraft 回调 */
internal class ClearDraftCallback : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {}
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] 清除草稿失败: $code $error")
        }
    }
}

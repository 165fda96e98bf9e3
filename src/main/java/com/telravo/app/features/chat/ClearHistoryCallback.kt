/*
 * Answers an OpenIM callback with a fixed toast: one on success, a generic one on any error,
 * ignoring details.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.ui.AppToast
import com.telravo.app.openim.OpenIMLoginCallback

class ClearHistoryCallback : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        AppToast.show("已清空聊天记录")
    }
    override fun onError(code: Int, error: String) {
        AppToast.show("操作失败")
    }
}

package com.telravo.app.features.chat

import com.telravo.app.openim.OpenIMLoginCallback

/**
 * OpenIM 层备注更新回调（不弹 UI）
 */
class SaveRemarkCallback : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        // IM 层更新成功，不需要弹 Toast
    }

    /**
     * Ignored on purpose: the backend and UI were already updated by saveRemark.
     */
    override fun onError(code: Int, error: String) {
        // IM 层更新失败，但后端已经成功，用户不需要感知
    }
}

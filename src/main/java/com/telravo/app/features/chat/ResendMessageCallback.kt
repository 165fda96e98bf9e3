/*
 * Discards both outcomes; resendMessage passes it to local-storage deletion unread.
 */
package com.telravo.app.features.chat

import com.telravo.app.openim.OpenIMLoginCallback

 class ResendMessageCallback : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {}
    override fun onError(code: Int, error: String) {}
}

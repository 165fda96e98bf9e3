/*
 * Result of sending a message: the sent message as OpenIMMessageInfo JSON, upload progress, or an
 * error code and text.
 */
package com.telravo.app.openim

interface OpenIMMessageSendCallback {
    fun onSuccess(data: String?)
    fun onError(code: Int, error: String)
    fun onProgress(progress: Long) {}
}

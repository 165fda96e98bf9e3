/*
 * Resumes the waiting coroutine with Unit on both success and error, so the caller only learns
 * that the mark-as-read request finished.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class MarkAsReadCallback(
    private val cont: Continuation<Unit>,
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        cont.resume(Unit)
    }

    override fun onError(code: Int, error: String) {
        cont.resume(Unit)
    }
}

package com.telravo.app.features.home.conversation

import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

// Resumes on both success and failure; the caller only waits for the deletion to finish.
internal class DeleteConversationCallback(
    private val cont: Continuation<Unit>,
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        cont.resume(Unit)
    }

    /**
     * An SDK error is swallowed here, so the suspending delete returns normally even when deletion
     * failed.
     */
    override fun onError(code: Int, error: String) {
        cont.resume(Unit)
    }
}

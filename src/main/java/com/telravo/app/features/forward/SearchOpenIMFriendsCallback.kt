/*
 * Turns the SDK friend search callback into a coroutine result: parsed friends on success, or an
 * empty list on error, with the error code and message discarded.
 */
package com.telravo.app.features.forward

import com.telravo.app.openim.OpenIMFriendInfo
import com.telravo.app.openim.OpenIMFriendshipParser
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume

internal class SearchOpenIMFriendsCallback(
    private val cont: kotlin.coroutines.Continuation<List<OpenIMFriendInfo>>,
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        cont.resume(OpenIMFriendshipParser.parseFriendList(data))
    }

    override fun onError(code: Int, error: String) {
        cont.resume(emptyList())
    }
}

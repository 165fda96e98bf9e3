/*
 * Starts a report against the author of a reply. A usable numeric user id pushes InformScreen with
 * a User target, and any other id shows an error toast instead.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ReportReplyAction(
    private val reply: CircleCommentItem,
    private val navigator: Navigator,
    private val scope: CoroutineScope,
    private val toastJobState: MutableState<Job?>,
    private val toastMessageState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // userId is a string. A value such as "abc" parses to null, and "0" or "-5" parse but fail
        // the positive check, so both cases reach the toast.
        val targetUserId = reply.userId.toLongOrNull()
        if (targetUserId != null && targetUserId > 0L) {
            navigator.push(InformScreen(ReportTarget.User(targetUserId)))
        } else {
            showToast(scope, toastJobState, toastMessageState, "举报失败：用户ID无效")
        }
    }
}

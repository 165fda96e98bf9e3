/*
 * Starts a user report for the author of a reply. It applies the same positive-Long id check as
 * the top-level comment version.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.features.profile.settings.InformScreen
import com.telravo.app.features.profile.settings.ReportTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ReportReplyUser(private val preview: CircleCommentItem, private val navigator: Navigator, private val scope: CoroutineScope, private val toastJob: MutableState<Job?>, private val toastMessage: MutableState<String>) : () -> Unit {

    override fun invoke() {
        // A non-numeric id gives null here, and zero or negative ids also fail the next check.
        // Either way only the invalid-id toast is shown.
        val uid = preview.userId.toLongOrNull()
        if (uid != null && uid > 0) {
            navigator.push(InformScreen(ReportTarget.User(uid)))
        } else {
            showToast(scope, toastJob, toastMessage, "举报失败：用户ID无效")
        }
    }
}

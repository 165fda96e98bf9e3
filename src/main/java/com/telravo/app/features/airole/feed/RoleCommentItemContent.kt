/*
 * Renders one comment of a lazy list by index, wiring each CommentRow callback to the shared model
 * and Compose state. Reply actions call startReply and increment focusSignal. Delete actions store
 * the comment in pendingDelete, and the top comment gets a delete action only when canDelete
 * holds.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telravo.app.api.model.AiRoleComment

internal class RoleCommentItemContent(
    private val items: List<AiRoleComment>,
    private val model: RoleCommentModel,
    private val pendingDelete: MutableState<AiRoleComment?>,
    private val threads: State<Map<Long, ReplyThread>>,
    private val focusSignal: MutableState<Int>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val comment = items[index]
        CommentRow(
            comment, threads.value,
            { model.startReply(comment); focusSignal.value = focusSignal.value + 1 },
            { model.toggleCommentLike(comment) },
            if (comment.canDelete) ({ pendingDelete.value = comment }) else null,
            { model.toggleThread(comment.id.toLongOrNull() ?: 0L) },
            { model.retryThread(comment.id.toLongOrNull() ?: 0L) },
            { model.loadMoreReplies(comment.id.toLongOrNull() ?: 0L) },
            { reply -> model.startReply(reply); focusSignal.value = focusSignal.value + 1 },
            { model.toggleCommentLike(it) },
            { pendingDelete.value = it }
        )
    }
}

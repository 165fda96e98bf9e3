/*
 * Renders an AI role's comment sheet, driven entirely by the StateFlows of RoleCommentModel.
 * Opening the sheet calls model.open. The list, the draft field and the delete dialog read model
 * state, and user actions call back into the model. Send and delete pass onCountChanged through so
 * the model can report the new total. CommentRow takes the shared map of reply threads and
 * chooses, per root comment, between the preview replies and the loaded thread.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.AiRoleComment
import com.telravo.app.core.ui.AppBottomSheet

/**
 * 角色评论面板：一级评论列表（子楼可展开）、底部输入框；发送 / 删除后把最新评论数交给 [onCountChanged]。
 */
@Composable
internal fun RoleCommentSheet(
    roleId: String,
    model: RoleCommentModel,
    onCountChanged: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on roleId, so switching roles reopens the model, while recomposition alone does not.
    LaunchedEffect(roleId) { model.open(roleId) }
    val comments by model.comments.collectAsState()
    val total by model.total.collectAsState()
    val draft by model.draft.collectAsState()
    val replyTo by model.replyTo.collectAsState()
    val isSending by model.isSending.collectAsState()
    val error by model.error.collectAsState()
    // The State itself is kept rather than delegated, so each item reads the latest map when it
    // composes.
    val threads = model.threads.collectAsState()
    // Holds the comment awaiting delete confirmation; null means no dialog is shown.
    val pendingDelete = remember { mutableStateOf<AiRoleComment?>(null) }
    val focusSignal = remember { mutableStateOf(0) }

    // The title includes the count only when total is positive, for example "12 条评论", and falls
    // back to "评论" at 0.
    AppBottomSheet(title = if (total > 0) "$total 条评论" else "评论", onDismiss = onDismiss) {
        LazyColumn(Modifier.fillMaxWidth().height(420.dp)) {
            // Called as a composable: passed as the item lambda, the class has no plain Function4 to call.
            items(count = comments.size, key = { comments[it].id }) { RoleCommentItemContent(comments, model, pendingDelete, threads, focusSignal)(this, it) }
            // The empty-state hint is a list item, so it shares the list's fixed 420dp height.
            if (comments.isEmpty()) item {
                Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                    Text("还没有评论，来说两句吧", color = Color(0xFF9CA3AF), fontSize = 13.sp)
                }
            }
        }
        // Tapping the error text clears it through the model.
        if (error.isNotBlank()) Text(error, color = Color(0xFFEF4444), fontSize = 12.sp, modifier = Modifier.clickable { model.dismissError() }.padding(vertical = 4.dp))
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = draft,
                onValueChange = model::onDraftChange,
                textStyle = TextStyle(color = Color(0xFF111827), fontSize = 14.sp),
                cursorBrush = SolidColor(Color(0xFF7C5CFF)),
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(Color(0xFFF3F4F6)).padding(horizontal = 14.dp, vertical = 9.dp),
                decorationBox = { inner ->
                    if (draft.isEmpty()) Text(replyTo?.let { "回复 ${it.user.displayName}" } ?: "说点什么…", color = Color(0xFF9CA3AF), fontSize = 14.sp)
                    inner()
                },
            )
            Spacer(Modifier.width(10.dp))
            // Send can only be tapped with a non-blank draft and no send in flight, which stops
            // double submission; the label changes to "发送中" while sending.
            Text(
                if (isSending) "发送中" else "发送",
                color = if (draft.isBlank() || isSending) Color(0xFF9CA3AF) else Color(0xFF7C5CFF),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable(enabled = draft.isNotBlank() && !isSending) { model.send(onCountChanged) },
            )
        }
    }
    // The dialog clears pendingDelete before calling delete, so it closes right away whatever the
    // delete's outcome.
    pendingDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            confirmButton = { TextButton(onClick = { pendingDelete.value = null; model.delete(target, onCountChanged) }) { Text("删除", color = Color(0xFFEF4444)) } },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text("取消") } },
            text = { Text("删除这条评论？") },
        )
    }
}

/**
 * 一条一级评论 + 子楼：子楼未展开时显示预览回复与「展开 N 条回复」，展开后显示已拉取的回复、
 * 加载更多与失败重试。
 */
@Composable
internal fun CommentRow(
    comment: AiRoleComment,
    threads: Map<Long, ReplyThread>,
    onReply: () -> Unit,
    onLike: () -> Unit,
    onDelete: (() -> Unit)?,
    onToggleThread: () -> Unit,
    onRetryThread: () -> Unit,
    onLoadMoreReplies: () -> Unit,
    onReplyReply: (AiRoleComment) -> Unit,
    onLikeReply: (AiRoleComment) -> Unit,
    onDeleteReply: (AiRoleComment) -> Unit,
) {
    // Threads are keyed by the numeric comment id; an id that does not parse looks up key 0.
    val thread = threads[comment.id.toLongOrNull() ?: 0L]
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        RoleCommentLine(comment, onReply, onLike, onDelete)
        // Loaded thread replies replace the preview replies once a thread exists, so the two are
        // never shown together.
        val replies = thread?.replies ?: comment.previewReplies
        Column(Modifier.padding(start = 40.dp)) {
            replies.forEach { reply ->
                RoleCommentLine(reply, { onReplyReply(reply) }, { onLikeReply(reply) }, if (reply.canDelete) ({ onDeleteReply(reply) }) else null)
            }
            // Example: replyCount 5 with 2 previews and no thread gives "展开5条回复"; once loaded with
            // hasMore it gives "加载更多回复"; a loaded thread with no replies while replyCount > 0
            // gives the retry text; anything else gives "收起".
            val label = when {
                thread == null && comment.replyCount > comment.previewReplies.size -> "展开${comment.replyCount}条回复"
                // With no thread and all replies already in the preview, no label is shown.
                thread == null -> null
                thread.isLoading -> "加载中…"
                thread.hasMore -> "加载更多回复"
                thread.replies.isEmpty() && comment.replyCount > 0 -> "加载失败，点击重试"
                else -> "收起"
            }
            // The label is not clickable while the thread is loading, so no second request can
            // start.
            if (label != null) {
                Text(
                    label,
                    color = Color(0xFF7C5CFF),
                    fontSize = 12.sp,
                    modifier = Modifier.clickable(enabled = thread?.isLoading != true) {
                        // Clicks are routed by the label's case; the "收起" check compares the
                        // literal text, so it must match the label string above.
                        when {
                            thread == null || label == "收起" -> onToggleThread()
                            thread.hasMore -> onLoadMoreReplies()
                            else -> onRetryThread()
                        }
                    }.padding(vertical = 4.dp),
                )
            }
        }
    }
}

@Composable
private fun RoleCommentLine(c: AiRoleComment, onReply: () -> Unit, onLike: () -> Unit, onDelete: (() -> Unit)?) {
    // Tapping anywhere on the line starts a reply to this comment.
    Row(Modifier.fillMaxWidth().clickable(onClick = onReply).padding(vertical = 4.dp)) {
        // Root comments get a 32dp avatar and replies a 24dp one; the grey circle stays when
        // portrait is blank.
        Box(Modifier.size(if (c.isRoot) 32.dp else 24.dp).clip(CircleShape).background(Color(0xFFE5E7EB))) {
            if (c.user.portrait.isNotBlank()) AsyncImage(model = c.user.portrait, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            // Appends " ▸ name" only when replyToName is not blank, for example "A ▸ B".
            Text(
                c.user.displayName + (c.replyToName.takeIf { it.isNotBlank() }?.let { " ▸ $it" } ?: ""),
                color = Color(0xFF6B7280),
                fontSize = 12.sp,
            )
            Text(c.content, color = Color(0xFF111827), fontSize = 14.sp)
            Row {
                Text(c.createTime, color = Color(0xFF9CA3AF), fontSize = 11.sp)
                // The delete link appears only when the caller passes a handler; for replies that
                // depends on canDelete.
                if (onDelete != null) {
                    Spacer(Modifier.width(12.dp))
                    Text("删除", color = Color(0xFF9CA3AF), fontSize = 11.sp, modifier = Modifier.clickable(onClick = onDelete))
                }
            }
        }
        // Liked comments show the heart count in red; the tap only calls onLike, and any count
        // change comes back through the model.
        Text(
            "♥ ${c.likeCount}",
            color = if (c.isLiked) Color(0xFFEF4444) else Color(0xFF9CA3AF),
            fontSize = 12.sp,
            modifier = Modifier.clickable(onClick = onLike).padding(start = 8.dp),
        )
    }
}

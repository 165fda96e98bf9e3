/*
 * Sends one local video file as a chat message. If the caller has not already screened it, the
 * file goes through NsfwGate first. It then creates the OpenIM message, attaches a sender
 * extension, and appends an optimistic row to _messages before awaiting suspendSendMessage. While
 * sending, upload progress updates that row by clientMsgID. On a server reply the row is replaced
 * with the converted message, with blank fields filled from local values; on a null reply only the
 * row's status is changed.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.nsfw.NsfwCheckRequest
import com.telravo.app.core.nsfw.NsfwGate
import com.telravo.app.core.ui.AppToast
import com.telravo.app.openim.MessageSendScene
import com.telravo.app.openim.OpenIMMessageManager
import kotlinx.coroutines.flow.update

/** [sendVideoFromLocalPath] 的 best-effort 主体；异常只记录日志，不向外抛出。 */
internal suspend fun ChatScreenModel.sendVideoFromLocalPathBody(
    alreadyNsfwChecked: Boolean,
    localPath: String,
    durationMs: Long,
    snapshotPath: String,
) {
    try {
        // NSFW 拦截：未预先检测时，在 createVideoMessageFromFullPath 前检测。
        if (!alreadyNsfwChecked) {
            // This runs only when the caller has not screened the file. A failing check shows its
            // reason as a toast and returns before any message is created, so the list is never
            // touched.
            val videoCheckResp = NsfwGate.check(NsfwCheckRequest.video(localPath))
            if (!videoCheckResp.passed) {
                if (AppConfig.App.debug) {
                    println("🟡 [ChatSM] NSFW 视频拦截(拍摄路径) path=$localPath: ${videoCheckResp.reason}")
                }
                AppToast.show(videoCheckResp.reason)
                return
            }
        }
        // OpenIM 创建视频消息（含截图封面）
        val message = OpenIMMessageManager.createVideoMessageFromFullPath(
            fullPath = localPath,
            videoType = 0,
            duration = durationMs,
            snapshotPath = snapshotPath,
        )
        // An empty clientMsgID means no message was created, so this returns without inserting a
        // row or sending.
        if (message.isEmpty()) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] createVideoMessageFromFullPath 返回空 clientMsgID")
            }
            return
        }
        if (AppConfig.App.debug) {
            println("🟢 [ChatSM] createVideoMessage ok, clientMsgID=${message}")
        }

        // The sender extension, built from the group flag and peerGroupID, is set on the message
        // before suspendSendMessage runs.
        OpenIMMessageManager.setMessageEx(
            message,
            buildSenderExtension(
                isGroup = isGroupConversation,
                groupID = peerGroupID,
            ),
        )

        val clientMsgID = message

        // UI 乐观更新：以发送中状态先插入列表。
        // videoInfo 预填 snapshotLocalPath + duration，发送期间即可显示封面和时长。
        val optimistic = MessageItemUI(
            clientMsgID = clientMsgID,
            text = "",
            contentType = 104,
            sendTime = System_currentTimeMillis(),
            status = 1,
            isRead = false,
            isSelf = true,
            senderNickname = _selfNickname.value,
            senderFaceUrl = _selfFaceUrl.value,
            videoInfo = MessageVideoInfo(
                snapshotLocalPath = snapshotPath,
                duration = (durationMs / 1000),
            ),
            isGroup = isGroupConversation,
        )
        // The row is appended at the end. Its clientMsgID is the key that updateUploadProgress,
        // replaceMessage and the null-reply branch use to find it again.
        _messages.update { list -> list + optimistic }

        // 发送消息
        val serverMsg = suspendSendMessage(
            clientMsgID = clientMsgID,
            scene = MessageSendScene.VIDEO,
            textForMembership = "[视频]",
            onProgress = { p -> updateUploadProgress(clientMsgID, p) },
        )
        if (serverMsg != null) {
            if (AppConfig.App.debug) {
                println("🟢 [ChatSM] sendVideo 成功 serverMsgID=${serverMsg.serverMsgID}")
            }
            // server 返回的 toUI 结果中空缺的本地路径 / 时长用本地值补齐
            val converted = serverMsg.toUI(currentUserID, isGroupConversation)
            val videoInfo = converted.videoInfo
            // Server values win where present; blank paths or a non-positive duration fall back to
            // local values. Example: a server duration of 0 with durationMs 2500 gives 2, because
            // integer division drops the remainder.
            val payingMembershipVideoInfo = if (videoInfo != null) {
                videoInfo.copy(
                    videoLocalPath = if (videoInfo.videoLocalPath.isBlank()) localPath else videoInfo.videoLocalPath,
                    snapshotLocalPath = if (videoInfo.snapshotLocalPath.isBlank()) snapshotPath else videoInfo.snapshotLocalPath,
                    duration = if (videoInfo.duration > 0L) videoInfo.duration else durationMs / 1000,
                )
            } else {
                // When the converted message carries no videoInfo, one is built entirely from the
                // local path, the snapshot and the duration in whole seconds.
                MessageVideoInfo(
                    videoLocalPath = localPath,
                    snapshotLocalPath = snapshotPath,
                    duration = durationMs / 1000,
                )
            }
            replaceMessage(
                clientMsgID,
                converted.copy(
                    videoInfo = payingMembershipVideoInfo,
                ),
            )
        } else {
            // With no server message, the optimistic row stays in the list and only its status
            // becomes 3; other rows are returned unchanged.
            _messages.update { list ->
                list.map { m ->
                    if (m.clientMsgID == clientMsgID) {
                        m.copy(
                            status = 3,
                        )
                    } else m
                }
            }
        }
    } catch (e: Exception) {
        // Any Exception, including one from NsfwGate or message creation, is caught here and
        // printed only in debug builds. A row that was already inserted keeps whatever state it
        // had reached.
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] sendVideo 异常: ${e.message}")
        }
    }
}

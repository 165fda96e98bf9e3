/*
 * Shares a circle post into a one-to-one or group chat as a custom card message, and separately
 * reports the share to the server. sendTo builds and encodes a payload, creates a message from it,
 * then suspends until the send callback answers. Each early failure returns false. recordShareOnce
 * swallows any Exception, so callers need not guard it.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.CircleApi
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 把帖子以分享卡形式发送到某个聊天目标（单聊 / 群聊）。
 */
object CirclePostShareSender {

    /**
     * 把 [post] 编码为分享卡 JSON 后发送给 ([recvID] / [groupID])。
     *
     * @return 发送是否成功。调用方决定如何呈现成功/失败（toast、状态恢复等）。
     */
    suspend fun sendTo(post: CirclePostItem, recvID: String, groupID: String): Boolean {
        // With neither a recipient nor a group set there is no destination, so this fails without
        // a toast.
        if (recvID.isBlank() && groupID.isBlank()) return false

        val myUserId = OpenIMService.currentUserID()
        val me = MineApi.cachedLocalUser
        // Card fields fall back instead of failing: a blank nickname shows the poster's userId, a
        // post without images gives an empty cover, and content of 250 characters keeps only its
        // first 100.
        val payload = CirclePostSharePayload(
            postId = post.id,
            userId = post.userId,
            username = post.user.nickname.ifBlank { post.userId },
            avatar = post.user.portrait,
            content = post.content.take(100),
            coverUrl = post.images.firstOrNull().orEmpty(),
            senderUserID = myUserId,
            senderNickname = me?.nickname.orEmpty(),
            senderFaceURL = me?.portrait.orEmpty(),
            ts = currentTimeMillis()
        )

        val payloadJson = CirclePostSharePayload.encode(payload)
        // A blank encoding result is treated as an encoding failure.
        if (payloadJson.isBlank()) {
            AppToast.show("转发失败：编码错误")
            return false
        }

        val messageID = OpenIMMessageManager.createCustomMessage(
            payloadJson,
            "",
            "[帖子分享] ${payload.username}"
        )
        // A blank message ID is treated as a creation failure, so there is nothing to send.
        if (messageID.isBlank()) {
            AppToast.show("转发失败")
            return false
        }

        // Turns the callback API into this suspend call: the coroutine resumes with true on
        // success and false on error, and the caller decides how to show it.
        return suspendCoroutine { cont ->
            OpenIMMessageManager.sendMessage(
                clientMsgID = messageID,
                recvID = recvID,
                groupID = groupID,
                offlinePushTitle = "[帖子分享]",
                offlinePushDesc = "${payload.username} 分享了一个帖子",
                callback = object : OpenIMMessageSendCallback {
                    override fun onSuccess(data: String?) {
                        cont.resume(true)
                    }

                    override fun onError(code: Int, error: String) {
                        if (AppConfig.App.debug) {
                            println("🟡 [CircleShare] sendMessage 失败: $code $error")
                        }
                        cont.resume(false)
                    }

                    override fun onProgress(progress: Long) {
                        // no-op
                    }
                }
            )
        }
    }

    /**
     * 把帖子转发次数上报服务端，成功后发出 [AppEvent.CirclePostShared]。
     * 失败仅 best-effort，只在调试模式下打印日志。
     */
    suspend fun recordShareOnce(postId: String) {
        // The event is posted only if recordShare returns without throwing; any Exception skips it
        // and is logged only in debug builds.
        try {
            CircleApi.recordShare(postId)
            AppEventBus.post(AppEvent.CirclePostShared(postId))
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [CircleShare] 分享计数上报失败: ${e.message}")
            }
        }
    }
}

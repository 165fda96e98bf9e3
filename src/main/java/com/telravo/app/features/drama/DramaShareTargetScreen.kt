/*
 * Shows a full-screen dialog where the user picks a group or friend conversation and sends the
 * drama item there as a custom merged-card message. The picker body and screen model come from
 * product sharing, and only the sender lambda is replaced with sendDramaShareToTarget. That
 * function checks access and builds and encodes the payload. It then creates the custom message
 * and suspends until the send callback reports success or failure.
 */
package com.telravo.app.features.drama

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.telravo.app.api.MineApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.productshare.ShareProductPickerBody
import com.telravo.app.features.chat.productshare.ShareProductScreenModel
import com.telravo.app.features.chat.productshare.ShareTarget
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 短剧分享：用原生 [ShareProductPickerBody] 选择群/好友发送。
 */
@Composable
fun DramaSharePickerDialog(
    item: DramaItem,
    onClose: () -> Unit,
) {
    // Turning off the platform default width lets the white Box below fill the whole screen
    // instead of the standard dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White),
        ) {
            DramaSharePickerContent(item, onClose)
        }
    }
}

@Composable
internal fun DramaSharePickerContent(item: DramaItem, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The model is keyed on scope and item, so passing a different drama item builds a new model
    // whose sender uses that item. Plain recompositions reuse the same instance.
    val model = remember(scope, item) {
        ShareProductScreenModel(
            customSender = { target -> sendDramaShareToTarget(target, item) },
            scope = scope,
        )
    }
    ShareProductPickerBody(model, title = "选择会话", onClose = onClose)
}

/** 发送自定义消息合并卡。 */
internal suspend fun sendDramaShareToTarget(target: ShareTarget, item: DramaItem): Boolean {
    // 短剧分享合并卡属于社交发送，禁用群/好友时禁止发送。
    if (!AccessGate.checkSocial()) return false
    // Only one ID is filled. A group target sends with an empty userID and its groupID, and a
    // friend target does the reverse.
    val userID = if (target.isGroup) "" else target.userID
    val groupID = if (target.isGroup) target.groupID else ""
    // This returns false when the chosen ID is blank, for example a friend target whose userID is
    // blank.
    if (userID.isBlank() && groupID.isBlank()) return false

    // Nickname and portrait come from the cached local user. With no cached user both become empty
    // strings, and the offline text below uses its fallback.
    val profile = MineApi.cachedLocalUser
    val payload = DramaSharePayload.fromDrama(
        item = item,
        senderUserID = OpenIMService.currentUserID(),
        senderNickname = profile?.nickname.orEmpty(),
        senderFaceURL = profile?.portrait.orEmpty(),
        ts = currentTimeMillis(),
    )
    val data = DramaSharePayload.encode(payload)
    // An empty encoding or an empty created message each end the send with false before anything
    // is sent.
    if (data.isBlank()) return false

    val content = OpenIMMessageManager.createCustomMessage(data, "", "[短剧] ${item.title}")
    if (content.isBlank()) return false

    // With nickname N and title T the push text is "N 分享了一个短剧: T". Without a nickname it is "T
    // 分享了一个短剧".
    val offline = if (payload.senderNickname.isBlank()) {
        "${item.title} 分享了一个短剧"
    } else {
        "${payload.senderNickname} 分享了一个短剧: ${item.title}"
    }
    // This bridges the callback API. The coroutine stays suspended until onSuccess resumes it with
    // true or onError resumes it with false.
    return suspendCoroutine { cont: Continuation<Boolean> ->
        OpenIMMessageManager.sendMessage(
            clientMsgID = content,
            recvID = userID,
            groupID = groupID,
            offlinePushTitle = "[短剧分享]",
            offlinePushDesc = offline,
            callback = object : OpenIMMessageSendCallback {
                override fun onSuccess(data: String?) {
                    cont.resume(true)
                }

                override fun onError(code: Int, error: String) {
                    // The error code and text are printed only in debug builds, and callers only
                    // ever see false.
                    if (AppConfig.App.debug) {
                        println("🟡 [DramaShare] sendMessage 失败: $code $error")
                    }
                    cont.resume(false)
                }

                // Upload progress is ignored, because only the final outcome decides the result.
                override fun onProgress(progress: Long) {}
            },
        )
    }
}

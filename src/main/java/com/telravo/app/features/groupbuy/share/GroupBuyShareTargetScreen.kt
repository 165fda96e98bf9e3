/*
 * Lets the user pick a contact or group and sends a group-buy payload there as a custom chat
 * message. The screen reuses ShareProductScreen's picker and gives it a sender that calls
 * sendGroupBuyShareToTarget. That function checks social access, encodes the payload and builds
 * the message. It then turns the callback-based send into a suspend Boolean, which the picker
 * awaits.
 */
package com.telravo.app.features.groupbuy.share

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.model.ScreenModelStore
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.features.chat.productshare.ShareProductScreen
import com.telravo.app.features.chat.productshare.ShareTarget
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.restriction.AccessGate
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class GroupBuyShareTargetScreen(
  private val payload: GroupBuySharePayload,
) : Screen {
  @Composable
  override fun Content() {
    // The lambda is remembered with this screen instance as its key, so the same lambda and
    // payload are kept across recompositions.
    val onSendInAppTargets: suspend (ShareTarget) -> Boolean = remember(this) {
      { target -> sendGroupBuyShareToTarget(target, payload) }
    }
    val picker = ShareProductScreen(
      customSender = onSendInAppTargets,
    )
    picker.Content()
    // The picker is drawn here, not pushed, so no navigator disposes its model: drop it when this
    // screen goes, or the next share would start with this one's sender and send result.
    DisposableEffect(Unit) { onDispose { ScreenModelStore.onDispose(picker) } }
  }
}

/** 向联系人 / 群聊发送团购自定义消息，成功返回 true。 */
private suspend fun sendGroupBuyShareToTarget(
    target: ShareTarget,
    payload: GroupBuySharePayload
): Boolean {
    if (!AccessGate.checkSocial()) return false
    // Only the id that matches target.isGroup is filled in, and the other is left empty for the
    // send call.
    val targetUserId = if (target.isGroup) "" else target.userID
    val groupId = if (target.isGroup) target.groupID else ""
    // The send stops here if the chosen id is blank, for example a group target whose groupID is
    // blank.
    if (targetUserId.isBlank() && groupId.isBlank()) return false

    val customElem = GroupBuySharePayload.encode(payload)
    // A blank encoding means there is nothing to send, so the function returns false instead of
    // building a message.
    if (customElem.isBlank()) return false

    // The payload summary serves as the message's description text. A blank result from
    // createCustomMessage counts as failure.
    val messageInfo = OpenIMMessageManager.createCustomMessage(customElem, "", payload.getSummary())
    if (messageInfo.isBlank()) return false

    val senderName = AccountManager.getCurrentAccount()?.displayName.orEmpty()
    // With no sender name, the summary is used on its own. With a name but a blank title, the
    // generic line is used. For example, sender X and title Y give "X 分享了一个团购: Y".
    val notification = when {
        senderName.isBlank() -> payload.getSummary()
        payload.title.isBlank() -> "$senderName 分享了一个团购"
        else -> "$senderName 分享了一个团购: ${payload.title}"
    }

    // The coroutine suspends until the send callback fires. Each terminal callback resumes the
    // continuation exactly once, because a second resume would throw.
    return suspendCoroutine { cont ->
        OpenIMMessageManager.sendMessage(
            messageInfo,
            targetUserId,
            groupId,
            "[团购分享]",
            notification,
            object : OpenIMMessageSendCallback {
                override fun onSuccess(data: String?) {
                    cont.resume(true)
                }

                override fun onError(code: Int, error: String) {
                    // Failure details are printed only in debug builds, and the caller sees only
                    // false.
                    if (AppConfig.App.debug) {
                        println("🟡 [GroupBuyShare] sendMessage 失败: $code $error")
                    }
                    cont.resume(false)
                }

                // Progress updates do not resume the coroutine; only onSuccess or onError decides
                // the result.
                override fun onProgress(progress: Long) {}
            }
        )
    }
}

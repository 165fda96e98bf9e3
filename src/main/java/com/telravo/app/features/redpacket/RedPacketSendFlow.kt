/*
 * Sends a red packet once a pay password is confirmed, in two styles. runRedPacketSendFlow stores
 * the send step in pendingSendAction and opens the password sheet, so the send runs only when the
 * UI calls that action with the entered password. doSend instead suspends until the sheet's
 * callback returns the password, then sends in line. Both hand the request to a supplied send
 * callback and pop the navigator when one exists. Otherwise they call RedPacketApi for a private
 * or group send, toggle a sending flag around the call, and on a non-null response signal success
 * and refresh PayNoticeManager.
 */
package com.telravo.app.features.redpacket

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.MineApi
import com.telravo.app.api.RedPacketApi
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.paynotice.PayNoticeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal suspend fun runRedPacketSendFlow(
    focusManager: FocusManager,
    showNeedSetPayPassword: MutableState<Boolean>,
    screen: RedPacketScreen,
    isGroup: Boolean,
    navigator: Navigator,
    scope: CoroutineScope,
    redPacketType: MutableState<RedPacketType>,
    packetCount: MutableIntState,
    amountFen: Long,
    sendTotalFen: (count: Int) -> Long,
    greeting: MutableState<String>,
    exclusiveReceiverId: MutableState<String>,
    isSending: MutableState<Boolean>,
    showSuccess: MutableState<Boolean>,
    pendingSendAction: MutableState<((String) -> Unit)?>,
    showPasswordSheet: MutableState<Boolean>,
) {
    // A failed check is treated as a pay password being set.
    val hasPayPass = try {
        MineApi.checkPayPass()
    } catch (e: Exception) {
        true
    }
    if (!hasPayPass) {
        // Without a pay password only the set-password prompt is raised; the password sheet never
        // opens and nothing is sent.
        showNeedSetPayPassword.value = true
        return
    }
    focusManager.clearFocus()
    // The lambda only runs when pendingSendAction is invoked, so it reads redPacketType,
    // packetCount and greeting at that moment, not when this function was called.
    pendingSendAction.value = { payPassword ->
        screen.onSendRedPacket?.let { callback ->
            val groupType = when (redPacketType.value) {
                // Type codes sent: EXCLUSIVE 1, NORMAL 2, LUCKY 3; a private send always passes 2
                // instead.
                RedPacketType.EXCLUSIVE -> 1
                RedPacketType.NORMAL -> 2
                RedPacketType.LUCKY -> 3
            }
            // Exclusive packets go to one person, so packetCount is ignored: packetCount 5 with
            // EXCLUSIVE sends count 1 and sendTotalFen(1).
            val count = if (redPacketType.value == RedPacketType.EXCLUSIVE) 1 else packetCount.intValue
            callback(
                if (isGroup) groupType else 2,
                sendTotalFen(count),
                count,
                greeting.value.ifBlank { "恭喜发财，大吉大利" },
                exclusiveReceiverId.value.toLongOrNull(),
                payPassword,
            )
            // Once the callback has the request, this screen is closed and the callback owner
            // handles the outcome.
            navigator.pop()
        } ?: run {
            // The stored action is not a suspend function, so the API calls run in a coroutine
            // launched on the given scope.
            scope.launch {
                isSending.value = true
                val response = if (!isGroup) {
                    // A blank or non-numeric peerUserID becomes 0 and is rejected, and isSending
                    // is reset before returning.
                    val receiverID = screen.peerUserID.toLongOrNull() ?: 0L
                    if (receiverID <= 0L) {
                        AppToast.show("好友ID异常")
                        isSending.value = false
                        return@launch
                    }
                    // Private sends pass amountFen directly; packet count and type do not apply.
                    RedPacketApi.sendPrivate(receiverID, amountFen, greeting.value.ifBlank { "恭喜发财，大吉大利" }, payPassword)
                } else {
                    val expType = when (redPacketType.value) {
                        RedPacketType.EXCLUSIVE -> 1
                        RedPacketType.NORMAL -> 2
                        RedPacketType.LUCKY -> 3
                    }
                    val count = if (redPacketType.value == RedPacketType.EXCLUSIVE) 1 else packetCount.intValue
                    val groupID = screen.peerGroupID.toLongOrNull() ?: 0L
                    if (groupID <= 0L) {
                        AppToast.show("群ID异常")
                        isSending.value = false
                        return@launch
                    }
                    RedPacketApi.sendGroup(
                        groupId = groupID,
                        type = expType,
                        totalAmount = sendTotalFen(count),
                        count = count,
                        blessing = greeting.value.ifBlank { "恭喜发财，大吉大利" },
                        exclusiveReceiverId = if (redPacketType.value == RedPacketType.EXCLUSIVE) exclusiveReceiverId.value.toLongOrNull() else null,
                        payPwd = payPassword,
                    )
                }
                // isSending is cleared whatever the result; only a non-null response counts as
                // success.
                isSending.value = false
                if (response != null) {
                    showSuccess.value = true
                    PayNoticeManager.refresh()
                }
            }
        }
    }
    // Opening the sheet is the last step; nothing is sent until the stored action is invoked.
    showPasswordSheet.value = true
}

/**
 * 发红包：确认已设支付密码后弹出密码面板，等输入的密码到来再发送。
 * 聊天页传入 onSendRedPacket 时交给它发送并关闭本页；否则直接调用红包接口。
 */
internal suspend fun RedPacketScreen.doSend(
    isGroup: Boolean,
    type: RedPacketType,
    totalFen: Long,
    count: Int,
    greeting: String,
    exclusiveUserId: String,
    navigator: Navigator,
    onSendRedPacket: ((Int, Long, Int, String, Long?, String) -> Unit)?,
    onSendingChange: (Boolean) -> Unit,
    onShowPaySheet: (((String) -> Unit)) -> Unit,
    onSuccess: () -> Unit,
    onSetPasswordDialog: (Boolean) -> Unit,
) {
    // A failed check is treated as a pay password being set.
    val hasPayPass = try { MineApi.checkPayPass() } catch (e: Exception) { true }
    if (!hasPayPass) {
        onSetPasswordDialog(true)
        return
    }
    // The password arrives through onShowPaySheet's callback; if the coroutine is cancelled before
    // then, nothing below runs.
    val payPassword = suspendCancellableCoroutine { cont -> onShowPaySheet { cont.resume(it) } }
    val groupType = when (type) {
        RedPacketType.EXCLUSIVE -> 1
        RedPacketType.NORMAL -> 2
        RedPacketType.LUCKY -> 3
    }
    val sendCount = if (type == RedPacketType.EXCLUSIVE) 1 else count
    val blessing = greeting.ifBlank { "恭喜发财，大吉大利" }
    val exclusiveId = if (type == RedPacketType.EXCLUSIVE) exclusiveUserId.toLongOrNull() else null
    // With a send callback, no sending flag is set and no API call is made here.
    if (onSendRedPacket != null) {
        onSendRedPacket(if (isGroup) groupType else 2, totalFen, sendCount, blessing, exclusiveId, payPassword)
        navigator.pop()
        return
    }
    onSendingChange(true)
    val response = if (!isGroup) {
        val receiverID = peerUserID.toLongOrNull() ?: 0L
        if (receiverID <= 0L) {
            AppToast.show("好友ID异常")
            onSendingChange(false)
            return
        }
        RedPacketApi.sendPrivate(receiverID, totalFen, blessing, payPassword)
    } else {
        val groupID = peerGroupID.toLongOrNull() ?: 0L
        if (groupID <= 0L) {
            AppToast.show("群ID异常")
            onSendingChange(false)
            return
        }
        // Arguments follow sendGroup's parameter order: groupId, type, totalAmount, count,
        // blessing, exclusiveReceiverId, payPwd.
        RedPacketApi.sendGroup(groupID, groupType, totalFen, sendCount, blessing, exclusiveId, payPassword)
    }
    // onSuccess runs only on a non-null response; a null response only clears the sending state.
    onSendingChange(false)
    if (response != null) {
        onSuccess()
        PayNoticeManager.refresh()
    }
}

/*
 * Accepts a ringing call in a fixed order: friend check, permission request, server answer, then
 * signalling and media connection. Any failing step ends the call with a reason and returns.
 * Unexpected exceptions also end the call.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.RtcApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun RtcCallManager.acceptIncomingCall() {
    try {
        val inviter = _inviterID.value
        // A blank inviter or an ID starting with "official" skips the friend check.
        if (inviter.isNotBlank() && !inviter.startsWith("official")) {
            if (!checkFriendBeforeCall(inviter)) {
                if (AppConfig.App.debug) println("🟡 [RtcCallManager] 非好友关系，拒绝接听 inviter=$inviter")
                AppToast.show("对方已不是你的好友，无法接听")
                endCall("对方已不是你的好友")
                return
            }
        }
        if (!requestCallPermissions(_callType.value)) {
            endCall("需要通话权限")
            return
        }

        val result = RtcApi.answerCall(_roomID.value, currentUserID)
        // Answered-elsewhere and room-gone results are handled before the response is read.
        if (result.isAnsweredElsewhere) {
            if (AppConfig.App.debug) println("🟢 [RtcCallManager] 接听被抢答 roomID=${_roomID.value}")
            AppToast.show(result.errorMsg?.takeIf { it.isNotBlank() } ?: "通话已在其他设备接听")
            endCall("已在其他设备接听")
            return
        }
        if (result.isRoomGone) {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 接听失败房间不存在")
            endCall("通话已结束")
            return
        }
        val resp = result.response
        if (resp != null) {
            if (AppConfig.App.debug) println("🟢 [RtcCallManager] 接听成功 roomID=${resp.roomID}")
            // Signal 1102 is sent before joining LiveKit with the returned URL and token.
            sendSignal(1102)
            connectToLiveKit(resp.wsURL, resp.token)
        } else {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 接听失败: ${result.errorMsg}")
            endCall("接听失败")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.e("RtcCallManager", "接听异常: ${e.message}")
        endCall("接听失败")
    }
}

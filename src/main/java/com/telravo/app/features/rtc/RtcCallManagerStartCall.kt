/*
 * Starts an outgoing call as an extension on RtcCallManager. It first runs three gates in order:
 * VIP permission for the call type, runtime call permissions, then friendship with the peer. It
 * then asks the server to initiate the call, checks the returned credentials, sends the invite
 * signal and connects to LiveKit. Every rejection ends with endCall and a return, and most of them
 * also show the reason as a toast. After the server request the manager's state and peer are
 * checked again, because the call may have been cancelled or replaced while the request was in
 * flight.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.RtcApi
import com.telravo.app.api.model.CallType
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import kotlin.coroutines.cancellation.CancellationException

suspend fun RtcCallManager.startCall(callType: CallType, peerUserID: String) {
    try {
        val vipResult = when (callType) {
            CallType.VOICE -> AppConfigApi.checkVoiceCallPermission()
            CallType.VIDEO -> AppConfigApi.checkVideoCallPermission()
        }
        // A denied result uses its reason text both as the toast and as the end reason passed to
        // endCall.
        if (!vipResult.allowed) {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] VIP 权限拦截: ${vipResult.reason}")
            AppToast.show(vipResult.reason)
            endCall(vipResult.reason)
            return
        }

        if (!requestCallPermissions(callType)) {
            endCall("需要通话权限")
            return
        }

        if (!checkFriendBeforeCall(peerUserID)) {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 非好友关系拦截呼叫 peerUserID=$peerUserID")
            AppToast.show("请先添加对方为好友")
            endCall("请先添加对方为好友")
            return
        }

        val initiateResult = RtcApi.initiateCall(
            currentUserID,
            listOf(peerUserID),
            callType,
        )

        // 呼叫发起期间状态已变化（取消或被新呼叫接管）时，释放服务端呼叫
        if (_state.value != RtcCallState.CALLING || _peerInfo.value?.userID != peerUserID) {
            // Release only the room the server just created; with no response there is no room
            // of this call to release.
            val releasedRoomID = initiateResult.response?.roomID
            if (AppConfig.App.debug) {
                println("🟡 [RtcCallManager] 发起期间呼叫已取消/已被新呼叫接管，放弃发送邀请/连接 LiveKit roomID=$releasedRoomID state=${_state.value}")
            }
            if (releasedRoomID != null) notifyServerCallReleased(releasedRoomID)
            return
        }

        // Busy is checked before the null response, so a busy peer gets its own message; a blank
        // server message falls back to the default text.
        if (initiateResult.isBusy) {
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 呼叫忙线: ${initiateResult.errorMsg}")
            val busyMsg = initiateResult.errorMsg.takeIf { it.isNotBlank() } ?: "对方正在通话中"
            AppToast.show(busyMsg)
            endCall(busyMsg)
            return
        }

        val initiateResponse = initiateResult.response
        if (initiateResponse == null) {
            val errorMsg = initiateResult.errorMsg.takeIf { it.isNotBlank() } ?: "呼叫失败"
            if (AppConfig.App.debug) println("🟡 [RtcCallManager] 发起呼叫失败: $errorMsg")
            AppToast.show(errorMsg)
            endCall(errorMsg)
            return
        }

        // The room ID is stored before the credentials are checked, so a call ended for bad
        // credentials still has its room recorded.
        _roomID.value = initiateResponse.roomID
        if (AppConfig.App.debug) println("🟢 [RtcCallManager] 呼叫成功 roomID=${initiateResponse.roomID} needAnswerAPI=${initiateResponse.needAnswerAPI}")

        val wsURL = initiateResponse.wsURL
        val token = initiateResponse.token
        // The literal "<nil>" is rejected the same way as a blank value, for both the URL and the
        // token.
        if (wsURL.isBlank() || wsURL == "<nil>" || token.isBlank() || token == "<nil>") {
            AppLogger.e("RtcCallManager", "通话凭证无效 wsURL='$wsURL' tokenLen=${token.length} roomID=${initiateResponse.roomID}")
            AppToast.show("通话服务暂时不可用，请稍后重试")
            endCall("通话服务暂时不可用")
            return
        }

        // The invite signal is sent before the LiveKit connection starts.
        sendInviteSignal()
        connectToLiveKit(wsURL, token)
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation out of the generic handler below, which would
        // otherwise turn it into endCall("呼叫失败").
        throw e
    } catch (e: Exception) {
        // Any other exception from the calls above ends the call with a generic reason.
        AppLogger.e("RtcCallManager", "发起呼叫异常: ${e.message}")
        endCall("呼叫失败")
    }
}

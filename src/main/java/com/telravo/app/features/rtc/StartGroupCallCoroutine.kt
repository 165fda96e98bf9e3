/*
 * Runs the caller side of starting a group call: a backend permission check, device permissions,
 * the initiate request, and then room setup, invite signals, the LiveKit connection and timers.
 * Any failed step ends the call through GroupCallManager.endCall. The function reads and writes
 * GroupCallManager's shared state flows directly. After the network request it checks again that
 * the state is still CALLING, because the call may have been ended while the request was pending.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.RtcApi
import com.telravo.app.api.model.CallType
import com.telravo.app.api.model.SessionType
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 群聊呼叫完整流程（在协程中执行） */
internal suspend fun startGroupCallCoroutine(
    callType: CallType,
    invitees: List<GroupCallParticipant>,
    groupID: String
) {
    // Every early return and every thrown exception but cancellation ends in endCall, so the
    // call never stays half-started.
    try {
        // 在请求权限之前，先通过后端校验呼叫权限
        val permResult = when (callType) {
            CallType.VOICE -> AppConfigApi.checkVoiceCallPermission()
            CallType.VIDEO -> AppConfigApi.checkVideoCallPermission()
        }
        // A refused check uses the backend's reason both as the toast text and as the end reason.
        if (!permResult.allowed) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] VIP 权限拦截: ${permResult.reason}")
            }
            AppToast.show(permResult.reason)
            GroupCallManager.endCall(permResult.reason)
            return
        }
        // 请求麦克风和摄像头权限
        if (!GroupCallManager.requestCallPermissions(callType)) {
            GroupCallManager.endCall("需要通话权限")
            return
        }
        // 调用 RTC 接口发起呼叫，获取房间信息
        val result = RtcApi.initiateCall(
            GroupCallManager.currentUserID,
            invitees.map { it.userID },
            callType,
            SessionType.GROUP,
            groupID
        )
        // A call cancelled while the request was pending releases the room it made and goes no further.
        if (GroupCallManager._state.value != RtcCallState.CALLING) {
            // Only a response that carries a room is hung up; a failed request leaves no room to
            // release.
            result.response?.let { RtcApi.hangupCall(it.roomID, GroupCallManager.currentUserID) }
            return
        }

        // 检测到忙线，直接结束
        if (result.isBusy) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 群聊呼叫忙线: ${result.errorMsg}")
            }
            // A blank server message falls back to a fixed text, chosen separately for the toast
            // and for the end reason.
            AppToast.show(result.errorMsg.ifBlank { "您正在通话中，无法发起新的呼叫" })
            GroupCallManager.endCall(result.errorMsg.ifBlank { "呼叫失败" })
            return
        }

        // A missing response that was not reported as busy counts as a plain failure.
        val initiateResponse = result.response ?: run {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 群聊呼叫失败")
            }
            GroupCallManager.endCall("呼叫失败")
            return
        }

        // 更新房间信息
        GroupCallManager._roomID.value = initiateResponse.roomID
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 群聊呼叫成功 roomID=${initiateResponse.roomID} needAnswerAPI=${initiateResponse.needAnswerAPI}")
        }

        // 处理跳过的忙线用户
        if (initiateResponse.skippedUsers.isNotEmpty()) {
            // Each skipped user is shown by nickname, or by user ID when the nickname is blank,
            // and all are joined into one toast.
            val skippedNames = initiateResponse.skippedUsers.map { user ->
                if (user.nickname.isNotBlank()) user.nickname else user.userID
            }
            if (AppConfig.App.debug) {
                println("🟢 [GroupCallMgr] 跳过忙线用户: ${skippedNames.joinToString("、")}")
            }
            AppToast.show("${skippedNames.joinToString("、")} 正在通话中，已跳过")
        }

        // 广播发送通话邀请信令给所有被呼叫人
        GroupCallManager.sendInviteSignalToAll()

        // 连接 LiveKit
        GroupCallManager.connectToLiveKit(initiateResponse.wsURL, initiateResponse.token)

        // 启动呼叫超时定时器
        GroupCallManager.callTimeoutJob?.cancel()
        // Any earlier call timer is cancelled first, so only one runs at a time. After the invite
        // timeout, the whole call ends only if it is still CALLING and nobody has connected.
        // Single invitees are handled by the per-invitee timers started below.
        GroupCallManager.callTimeoutJob = GroupCallManager.scope.launch {
            delay(GroupCallManager.INVITE_TIMEOUT_MS)
            if (GroupCallManager._state.value == RtcCallState.CALLING && GroupCallManager._connectedParticipants.value.isEmpty()) {
                if (AppConfig.App.debug) {
                    println("🟢 [GroupCallMgr] 呼叫超时 60000ms 无人接听，自动取消")
                }
                GroupCallManager.endCall("呼叫超时，无人接听")
            }
        }

        // 为每个被呼叫人单独启动 60s 超时检测（超时仍未接听则自动移除）
        GroupCallManager.startInviteeTimeouts()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally, instead of being caught below
        // and turned into a failed-call end.
        throw e
    } catch (e: Exception) {
        AppLogger.e("GroupCallMgr", "群聊呼叫异常: ${e.message}")
        GroupCallManager.endCall("呼叫失败")
    }
}

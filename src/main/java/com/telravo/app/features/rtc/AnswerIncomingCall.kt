/*
 * Answers an incoming group call: it checks permissions for the stored call type, asks RtcApi to
 * answer the stored room for the current user, connects to LiveKit with the returned URL and
 * token, and calls onReady only after that connection step returns.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.RtcApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import kotlin.coroutines.cancellation.CancellationException

private suspend inline fun GroupCallManager.answerIncomingCall(
    onReady: () -> Unit
) {
    try {
        // 1. 请求通话权限
        val callType = _callType.value
        val hasPermission = requestCallPermissions(callType)
        if (!hasPermission) {
            if (AppConfig.App.debug) println("🟡 [GroupCallMgr] 加入通话权限不足")
            // Returns without calling endCall or onReady.
            return
        }

        // 2. answerCall 检查房间是否还在
        val roomID = _roomID.value
        val answerResult = RtcApi.answerCall(
            roomID = roomID,
            userID = currentUserID
        )

        if (answerResult.isAnsweredElsewhere || answerResult.isRoomGone) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupCallMgr] 加入通话失败: answeredElsewhere=${answerResult.isAnsweredElsewhere} roomGone=${answerResult.isRoomGone}")
            }
            // 房间已结束或已被其他人接听
            return
        }

        val response = answerResult.response
        if (response != null) {
            if (AppConfig.App.debug) println("🟢 [GroupCallMgr] 加入通话成功")
            // 连接到 LiveKit SFU
            connectToLiveKit(response.wsURL, response.token)
            onReady()
        } else {
            // A null response with neither flag set only logs, so onReady is not called.
            if (AppConfig.App.debug) println("🟡 [GroupCallMgr] 加入通话获取 Token 失败")
        }
    } catch (e: CancellationException) {
        // Rethrowing keeps cancellation working, because the generic catch below would otherwise
        // swallow it.
        throw e
    } catch (e: Exception) {
        // Other exceptions, including those from connectToLiveKit, are logged and swallowed, so onReady
        // is skipped.
        AppLogger.e("GroupCallMgr", "加入通话异常: ${e.message}")
    }
}

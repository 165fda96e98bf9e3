/*
 * Answers the current group call by first checking call permissions for the current call type,
 * then asking the server to answer for the current user. It then either connects or ends the call
 * with a reason. Cancellation is rethrown so the coroutine can stop, while any other exception
 * ends the call as failed.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.RtcApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import kotlin.coroutines.cancellation.CancellationException

/** 接听群聊通话 */
suspend fun acceptGroupCall() {
    try {
        val granted = GroupCallManager.requestCallPermissions(GroupCallManager._callType.value)
        if (!granted) {
            GroupCallManager.endCall("需要通话权限")
            return
        }

        val result = RtcApi.answerCall(GroupCallManager._roomID.value, GroupCallManager.currentUserID)
        // Answered-elsewhere and room-gone are checked before the response, so a result flagged
        // either way ends the call even if a response is present.
        when {
            result.isAnsweredElsewhere -> {
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe2 [GroupCallMgr] 群聊接听被抢答 roomID=${GroupCallManager._roomID.value}")
                }
                // The server's message is used only when it is non-blank; otherwise a default text
                // is shown.
                AppToast.show(result.errorMsg.takeIf { it.isNotBlank() } ?: "通话已在其他设备接听")
                GroupCallManager.endCall("已在其他设备接听")
            }
            result.isRoomGone -> {
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe1 [GroupCallMgr] 群聊接听失败房间不存在")
                }
                GroupCallManager.endCall("通话已结束")
            }
            result.response != null -> {
                val response = result.response
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe2 [GroupCallMgr] 群聊接听成功")
                }
                GroupCallManager.sendSignal(1102)
                GroupCallManager.connectToLiveKit(response.wsURL, response.token)
            }
            else -> {
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe1 [GroupCallMgr] 群聊接听失败: ${result.errorMsg}")
                }
                GroupCallManager.endCall("接听失败")
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the calling coroutine is not reported as a failed answer.
        throw e
    } catch (e: Exception) {
        // Any other exception, including from connecting, ends the call as failed.
        AppLogger.e("GroupCallMgr", "群聊接听异常: ${e.message}")
        GroupCallManager.endCall("接听失败")
    }
}

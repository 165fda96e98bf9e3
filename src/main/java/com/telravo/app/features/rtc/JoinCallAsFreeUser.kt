package com.telravo.app.features.rtc

import com.telravo.app.api.RtcApi
import com.telravo.app.api.model.CallType
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import kotlin.coroutines.cancellation.CancellationException

/**
 * Joins a group call as a free user: requests a token and connects
 * directly to the LiveKit SFU.
 *
 * Checks call permissions first; without them the call is ended.
 */
private suspend inline fun GroupCallManager.joinCallAsFreeUser(
    callType: CallType,
    roomID: String,
    onReady: () -> Unit
) {
    // Every failure path ends the call, so the caller need not clean up. onReady runs only after
    // connectToLiveKit returns.
    try {
        // Check call permissions BEFORE establishing the connection
        val hasPermission = requestCallPermissions(callType)
        if (!hasPermission) {
            if (AppConfig.App.debug) println("🟡 [GroupCallMgr] 自由加入通话权限不足")
            // End the call without showing a toast
            endCall("需要通话权限")
            return
        }

        val response = RtcApi.getToken(roomID = roomID, userID = currentUserID)
        if (response != null) {
            if (AppConfig.App.debug) println("🟢 [GroupCallMgr] 自由加入通话获取 Token 成功 roomID=$roomID")
            connectToLiveKit(response.wsURL, response.token)
            onReady()
        } else {
            if (AppConfig.App.debug) println("🟡 [GroupCallMgr] 自由加入通话获取 Token 失败")
            // Only a token failure shows a toast; the permission and exception paths end the call
            // silently.
            com.telravo.app.core.ui.AppToast.show("加入通话失败，请稍后重试")
            endCall("加入通话失败")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Exceptions thrown by connectToLiveKit or onReady also land here and end the call.
        AppLogger.e("GroupCallMgr", "自由加入通话异常: ${e.message}")
        endCall("加入通话失败")
    }
}

/*
 * Asks the server to hang up the current room for the current user.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.RtcApi

/** 挂断群聊通话 */
suspend fun hangupGroupCall() {
    RtcApi.hangupCall(GroupCallManager._roomID.value, GroupCallManager.currentUserID)
}

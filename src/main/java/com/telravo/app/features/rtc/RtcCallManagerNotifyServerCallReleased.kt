/*
 * Reports the current user's hangup of the given room to the server.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.RtcApi

internal suspend fun RtcCallManager.notifyServerCallReleased(roomID: String) {
    RtcApi.hangupCall(roomID, currentUserID)
}

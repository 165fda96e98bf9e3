/*
 * Reports a rejection of the current room's call for the current user.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.RtcApi

internal suspend fun RtcCallManager.rejectIncomingCall() {
    RtcApi.rejectCall(_roomID.value, currentUserID)
}

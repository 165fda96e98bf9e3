/*
 * Sends a reject request to RtcApi for the current room and user.
 */
package com.telravo.app.features.rtc

import com.telravo.app.api.RtcApi

private suspend inline fun GroupCallManager.rejectCurrentCall() {
    RtcApi.rejectCall(roomID = _roomID.value, userID = currentUserID)
}

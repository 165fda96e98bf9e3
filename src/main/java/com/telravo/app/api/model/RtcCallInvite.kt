/*
 * Serializable call-invitation payload; every field has a default, so absent JSON keys still
 * decode.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RtcCallInvite(
    val roomID: String = "",
    val inviterID: String = "",
    val callType: String = "",
    val sessionType: Int = 1,
    val groupID: String = "",
) {
    /**
     * Both getters reparse the raw fields on each read rather than storing results.
     */
    val parsedCallType: CallType get() = CallType.from(callType)
    val parsedSessionType: SessionType get() = SessionType.from(sessionType)
}

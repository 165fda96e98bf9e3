package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * RTC call ended.
 */
@Serializable
data class RtcCallEndedNotification(
    val kind: String = "rtc_call_ended",
    val roomID: String = "",
    val callType: String = "",
    val endedBy: String = "",
    val timestamp: Long = 0,
)

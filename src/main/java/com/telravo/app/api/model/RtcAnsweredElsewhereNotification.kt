package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * RTC call answered on another device.
 */
@Serializable
data class RtcAnsweredElsewhereNotification(
    val kind: String = "rtc_answered_elsewhere",
    val roomID: String = "",
    val callType: String = "",
    val answeredPlatform: String = "",
    val answeredDeviceID: String = "",
    val timestamp: Long = 0,
)

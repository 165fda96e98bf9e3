/*
 * Heartbeat reply for an RTC room, with roomAlive read as false when the key is absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RtcHeartbeatResponse(
    val roomAlive: Boolean = false,
)

// Stand-in for the Volcengine RTC engine's room types (com.ss.bytertc, not served), written from
// VolcRtcBridge's calls.
package com.ss.bytertc.engine.type

enum class RoomState(private val code: Int) {
    JOIN_SUCCESS(0),
    JOIN_FAILED(-1),
    LEFT(1);

    fun value(): Int = code

    companion object {
        /** Throws for a code that names no state. */
        fun valueOf(code: Int): RoomState = entries.firstOrNull { it.code == code }
            ?: throw IllegalArgumentException("unknown room state $code")
    }
}

enum class RoomStateChangeReason

enum class ChannelProfile {
    CHANNEL_PROFILE_CHAT_ROOM,
}

class RTCRoomStats

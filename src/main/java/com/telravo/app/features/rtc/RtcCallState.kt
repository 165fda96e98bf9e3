/*
 * Defines the call lifecycle states and formats elapsed call time for display.
 */
package com.telravo.app.features.rtc

enum class RtcCallState {
    IDLE, CALLING, RINGING, CONNECTING, CONNECTED, ENDED
}

/** 格式化通话时长（秒 → MM:SS），分钟不封顶：83 → "01:23"。 */
fun formatDuration(seconds: Long): String =
    "${(seconds / 60).toString().padStart(2, '0')}:${(seconds % 60).toString().padStart(2, '0')}"

/**
 * Widens the value to Long, so both overloads give the same text, e.g. 3600 → "60:00".
 */
fun formatDuration(seconds: Int): String = formatDuration(seconds.toLong())

package com.telravo.app.features.rtc

/**
 * The start path goes on only while the state is still CALLING.
 */
enum class RtcCallState {
    IDLE, CALLING, RINGING, CONNECTING, CONNECTED, ENDED
}

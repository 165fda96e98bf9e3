/*
 * Call lifecycle: IDLE, CONNECTING, CONNECTED, then ENDED, reachable from any earlier state.
 */
package com.telravo.app.features.aivoice

/** AI 语音对话状态生命周期。 */
enum class AiVoiceState {
    IDLE,
    CONNECTING,
    CONNECTED,
    ENDED,
}

package com.telravo.app.features.aivoice

/** AI 语音通话的 UI 状态。 */
data class AiVoiceUiState(
    val state: AiVoiceState = AiVoiceState.IDLE,
    val sessionId: String = "",
    val roomId: String = "",
    val welcomeMessage: String = "",
    val elapsedSec: Int = 0,
    val maxDurationSec: Int = 300,
    val isMuted: Boolean = false,
    val isSpeakerOn: Boolean = true,
    val agentReady: Boolean = false,
    val endReason: String = "",
    val errorMsg: String = "",
    val roleId: String = "",
    val roleName: String = "",
    val roleAvatar: String = "",
    /** 角色开场白。 */
    val openingLine: String = "",
    val bubbles: List<AiVoiceBubble> = emptyList(),
    val noVoiceHint: Boolean = false,
) {
    /** 剩余秒数，不小于 0。 */
    val remainingSec: Int get() = (maxDurationSec - elapsedSec).coerceAtLeast(0)
}

package com.telravo.app.api.model

/** 语音转写结果：成功取 text；code 为 503/404 时视为"语音不可用"。 */
data class AiRoleVoiceResult(
    val ok: Boolean,
    val text: String = "",
    val code: Int = 0,
    val message: String = ""
)

package com.telravo.app.api.model

/** AI 润色/创作结果：整段文本及各字段文本。 */
data class AiRoleGenTextResult(
    val ok: Boolean,
    val code: Int = 0,
    val message: String = "",
    val text: String = "",
    val name: String = "",
    val persona: String = "",
    val worldview: String = "",
    val openingLine: String = ""
)

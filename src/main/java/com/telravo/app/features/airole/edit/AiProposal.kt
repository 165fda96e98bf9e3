package com.telravo.app.features.airole.edit

/**
 * AI 给出的角色字段提案。
 */
data class AiProposal(
    val targetField: String = "",
    val text: String = "",
    val name: String = "",
    val persona: String = "",
    val worldview: String = "",
    val openingLine: String = "",
    val overwrites: Boolean = false,
) {
    /** [targetField] 为空白即为 compose 提案。 */
    val isCompose: Boolean get() = targetField.isBlank()
}

package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 常见问题 */
@Serializable
data class FaqItem(
    val question: String = "",
    val answer: String = "",
)

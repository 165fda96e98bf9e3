package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 提交反馈的结果 */
@Serializable
data class FeedbackResponse(
    val id: Long = 0,
)

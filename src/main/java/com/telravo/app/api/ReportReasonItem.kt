package com.telravo.app.api

import kotlinx.serialization.Serializable

/**
 * 举报原因项。
 */
@Serializable
data class ReportReasonItem(
    val code: String = "",
    val text: String = "",
    val highRisk: Boolean = false,
    val maxSelect: Int = 1
)

package com.telravo.app.api

import kotlinx.serialization.Serializable

/**
 * 举报原因列表响应。
 */
@Serializable
data class ReportReasonList(val list: List<ReportReasonItem> = emptyList())

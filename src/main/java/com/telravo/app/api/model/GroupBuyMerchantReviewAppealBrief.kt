/*
 * Holds one review appeal summary decoded from JSON, mapping snake_case keys such as audit_time to
 * camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take the defaults, so status decodes as 0 and both times as null.
 */
@Serializable
data class GroupBuyMerchantReviewAppealBrief(
    val id: String = "",
    val status: Int = 0,
    @SerialName("status_text")
    val statusText: String = "",
    val reason: String = "",
    @SerialName("audit_remark")
    val auditRemark: String = "",
    @SerialName("audit_time")
    val auditTime: String? = null,
    @SerialName("create_time")
    val createTime: String? = null
)

/*
 * Holds a merchant's group-buy qualification entries with their audit state, and whether they can
 * be edited or have a change pending, decoded from JSON.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload that omits a key still decodes; for example, a missing
 * pending_change gives null.
 */
@Serializable
data class GroupBuyMerchantQualificationData(
    val list: List<GroupBuyMerchantQualificationItem> = emptyList(),
    @SerialName("audit_status") val auditStatus: Int = 0,
    @SerialName("reject_reason") val rejectReason: String = "",
    val editable: Boolean = false,
    @SerialName("change_pending") val changePending: Boolean = false,
    @SerialName("pending_change") val pendingChange: GroupBuyMerchantQualificationPendingChange? = null
)

/*
 * Holds a merchant's group-buy application state, decoded from snake_case JSON keys through
 * kotlinx.serialization. Every field has a default, so a key missing from the payload decodes to
 * null, 0, an empty string or false rather than failing.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Omitting audit_status leaves auditStatus at 0, the same value as GroupBuyMerchantAudit.NONE.
 */
@Serializable
data class GroupBuyMerchantApplyData(
    val apply: GroupBuyMerchantApplyDetail? = null,

    @SerialName("app_binding")
    val appBinding: GroupBuyMerchantAppBinding? = null,

    @SerialName("audit_status")
    val auditStatus: Int = 0,

    @SerialName("reject_reason")
    val rejectReason: String = "",

    @SerialName("audit_time")
    val auditTime: String? = null,

    val editable: Boolean = false,

    @SerialName("can_resubmit")
    val canResubmit: Boolean = false,

    @SerialName("need_submit")
    val needSubmit: Boolean = false,

    val submitted: Boolean = false,

    val pending: Boolean = false,

    val approved: Boolean = false,

    @SerialName("qualification_lock")
    val qualificationLock: Boolean = false,
)

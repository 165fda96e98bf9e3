/*
 * Holds the caller's own group-buy provider profile as decoded by kotlinx.serialization, with
 * snake_case JSON keys mapped onto properties. Approval is derived from the nested provider's
 * audit status when one is present, and from the top-level status otherwise.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key the payload omits decodes to null, an empty string or
 * zero instead of failing.
 */
@Serializable
data class GroupBuyProviderMe(
    val provider: GroupBuyProviderInfo? = null,
    val account: GroupBuyProviderAccountSummary? = null,
    val wallet: GroupBuyProviderWallet? = null,
    val region: GroupBuyProviderRegionInfo? = null,
    val role: String = "",
    @SerialName("audit_status") val auditStatus: Int = 0,
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("agreement_version") val agreementVersion: String = "",
    @SerialName("commission_rate_bp") val commissionRateBp: Int = 0,
    @SerialName("commission_rate_source") val commissionRateSource: String = "",
    @SerialName("default_commission_rate_bp") val defaultCommissionRateBp: Int = 0,
    @SerialName("settle_days") val settleDays: Int = 0,
    @SerialName("min_settle_cents") val minSettleCents: Long = 0L,
) {
    /** The audit status nested under `provider` when a provider is present,
     *  otherwise the top-level audit status. */
    val currentAuditStatus: Int get() = provider?.auditStatus ?: auditStatus

    /**
     * A nested status wins over the top-level one, so a top-level APPROVED with a non-approved
     * provider status yields false.
     */
    val isApproved: Boolean get() = currentAuditStatus == GroupBuyProviderAudit.APPROVED
}

/*
 * Models a group-buy merchant profile decoded from JSON, bundling merchant, account and wallet
 * data with audit and commission fields.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent JSON keys decode to null, an empty string or zero instead
 * of failing.
 */
@Serializable
data class GroupBuyMerchantMe(
    val merchant: GroupBuyMerchantInfo? = null,
    val account: GroupBuyMerchantAccountSummary? = null,
    val wallet: GroupBuyMerchantWallet? = null,
    @SerialName("reject_reason")
    val rejectReason: String = "",
    @SerialName("audit_status")
    val auditStatus: Int = 0,
    val role: String = "",
    @SerialName("commission_rate_bp")
    val commissionRateBp: Int = 0,
    @SerialName("commission_rate_source")
    val commissionRateSource: String = "",
    @SerialName("default_commission_rate_bp")
    val defaultCommissionRateBp: Int = 0,
)

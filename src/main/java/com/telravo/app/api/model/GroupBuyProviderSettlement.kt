package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 服务商佣金结算单。 */
@Serializable
data class GroupBuyProviderSettlement(
    val id: String = "",
    @SerialName("settlement_no") val settlementNo: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("period_start") val periodStart: String = "",
    @SerialName("period_end") val periodEnd: String = "",
    @SerialName("commission_amount_cents") val commissionAmountCents: Long = 0,
    @SerialName("adjust_amount_cents") val adjustAmountCents: Long = 0,
    @SerialName("settle_amount_cents") val settleAmountCents: Long = 0,
    @SerialName("settle_time") val settleTime: String? = null,
    val remark: String? = null,
)

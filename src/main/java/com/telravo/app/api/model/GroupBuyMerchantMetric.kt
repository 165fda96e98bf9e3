package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商户经营指标（金额以分为单位，int64） */
@Serializable
data class GroupBuyMerchantMetric(
    @SerialName("pay_count") val payCount: Long = 0,
    @SerialName("pay_amount_cents") val payAmountCents: Long = 0,
    @SerialName("gmv_cents") val gmvCents: Long = 0,
    @SerialName("verify_count") val verifyCount: Long = 0,
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0,
    @SerialName("settle_amount_cents") val settleAmountCents: Long = 0,
    @SerialName("commission_amount_cents") val commissionAmountCents: Long = 0,
    @SerialName("provider_commission_cents") val providerCommissionCents: Long = 0,
    @SerialName("refund_count") val refundCount: Long = 0,
    @SerialName("refund_amount_cents") val refundAmountCents: Long = 0,
    @SerialName("avg_order_amount_cents") val avgOrderAmountCents: Long = 0,
)

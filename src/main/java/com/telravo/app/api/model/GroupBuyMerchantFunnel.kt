/*
 * Carries funnel counts from exposure through click, order, payment, verification and refund,
 * along with five ratios between those stages, read from JSON keys written in snake_case.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a zero default, so kotlinx.serialization fills in any key missing from the
 * JSON instead of failing the decode.
 */
@Serializable
data class GroupBuyMerchantFunnel(
    val exposure: Long = 0,
    val click: Long = 0,
    @SerialName("order_count") val orderCount: Long = 0,
    @SerialName("pay_count") val payCount: Long = 0,
    @SerialName("verify_count") val verifyCount: Long = 0,
    @SerialName("refund_count") val refundCount: Long = 0,
    @SerialName("exposure_click_rate") val exposureClickRate: Double = 0.0,
    @SerialName("click_order_rate") val clickOrderRate: Double = 0.0,
    @SerialName("order_pay_rate") val orderPayRate: Double = 0.0,
    @SerialName("pay_verify_rate") val payVerifyRate: Double = 0.0,
    @SerialName("pay_refund_rate") val payRefundRate: Double = 0.0,
)

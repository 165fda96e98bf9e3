/*
 * Bundles a merchant group-buy order with its vouchers, discounts, verify records and refunds for
 * kotlinx.serialization decoding.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as null or empty lists; only verifyRecords uses a renamed key.
 */
@Serializable
data class GroupBuyMerchantOrderDetail(
    val order: GroupBuyMerchantOrder? = null,
    val vouchers: List<GroupBuyMerchantVoucher> = emptyList(),
    val discounts: List<GroupBuyMerchantOrderDiscount> = emptyList(),
    @SerialName("verify_records") val verifyRecords: List<GroupBuyMerchantOrderVerifyRecord> = emptyList(),
    val refunds: List<GroupBuyMerchantOrderRefundBrief> = emptyList()
)

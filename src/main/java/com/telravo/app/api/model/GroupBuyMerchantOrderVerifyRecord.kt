/*
 * Holds one verification entry, as a serializable data class that maps snake_case JSON keys onto
 * Kotlin properties; every property has a default, so kotlinx.serialization fills absent keys with
 * an empty string or zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The amount is kept as a Long count of cents, not a floating-point value.
 */
@Serializable
data class GroupBuyMerchantOrderVerifyRecord(
    @SerialName("verify_id") val verifyId: String = "",
    @SerialName("verify_no") val verifyNo: String = "",
    @SerialName("voucher_id") val voucherId: String = "",
    @SerialName("voucher_code") val voucherCode: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("staff_id") val staffId: String = "",
    @SerialName("verify_uses") val verifyUses: Int = 0,
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0,
    val status: Int = 0,
    @SerialName("verify_time") val verifyTime: String = "",
    @SerialName("revoke_time") val revokeTime: String = "",
    @SerialName("revoke_by") val revokeBy: String = "",
    @SerialName("revoke_reason") val revokeReason: String = "",
)

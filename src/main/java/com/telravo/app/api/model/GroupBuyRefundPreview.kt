/*
 * Deserializes a group-buy refund preview with defaults for absent fields, and picks one voucher
 * list from two possible JSON keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyRefundPreview(
    @SerialName("refund_amount_cents") val refundAmountCents: Long = 0,
    @SerialName("deduction_cents") val deductionCents: Long = 0,
    @SerialName("refundable_vouchers") val legacyRefundableVouchers: List<GroupBuyVoucher> = emptyList(),
    // 后端返回的退款核销码列表在此字段
    @SerialName("vouchers") val backendVouchers: List<GroupBuyVoucher> = emptyList(),
    @SerialName("unrefundable_reason") val unrefundableReason: String = "",
) {
    /**
     * Uses refundable_vouchers if it is non-empty, else vouchers; if both are empty, the result is
     * an empty list.
     */
    val refundableVouchers: List<GroupBuyVoucher>
        get() = if (legacyRefundableVouchers.isNotEmpty()) legacyRefundableVouchers else backendVouchers
}

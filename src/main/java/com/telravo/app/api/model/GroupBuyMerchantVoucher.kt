/*
 * Holds one merchant-side group-buy voucher record, decoded from or encoded to JSON by
 * kotlinx.serialization, with its identifiers, cent amounts, use counts, status and time strings.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes and leaves that field as
 * an empty string or zero; SerialName maps snake_case keys to the properties, while title and
 * status keep their own names.
 */
@Serializable
data class GroupBuyMerchantVoucher(
    @SerialName("voucher_id") val voucherId: String = "",
    @SerialName("voucher_code") val voucherCode: String = "",
    @SerialName("voucher_code_masked") val voucherCodeMasked: String = "",
    @SerialName("seq_no") val seqNo: Int = 0,
    @SerialName("user_id") val userId: String = "",
    @SerialName("deal_id") val dealId: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("deal_type") val dealType: Int = 0,
    val title: String = "",
    @SerialName("face_value_cents") val faceValueCents: Long = 0,
    @SerialName("paid_amount_cents") val paidAmountCents: Long = 0,
    @SerialName("total_uses") val totalUses: Int = 0,
    @SerialName("used_uses") val usedUses: Int = 0,
    @SerialName("remain_uses") val remainUses: Int = 0,
    val status: Int = 0,
    @SerialName("valid_start_time") val validStartTime: String = "",
    @SerialName("valid_end_time") val validEndTime: String = "",
    @SerialName("issued_time") val issuedTime: String = "",
    @SerialName("last_verify_time") val lastVerifyTime: String = "",
    @SerialName("refund_id") val refundId: String = "",
)

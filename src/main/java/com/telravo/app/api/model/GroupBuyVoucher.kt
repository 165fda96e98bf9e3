/*
 * Holds a group-buy voucher decoded by kotlinx.serialization from JSON that may carry either
 * backend or legacy keys. Every field has a blank, zero, false or empty default, so missing keys
 * do not fail decoding. The computed properties merge each backend and legacy pair into one value,
 * so callers need not know which key set was sent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyVoucher(
    @SerialName("voucher_id") val backendVoucherId: String = "",
    @SerialName("id") val legacyVoucherId: String = "",
    @SerialName("voucher_code") val backendCode: String = "",
    @SerialName("voucher_code_masked") val voucherCodeMasked: String = "",
    @SerialName("voucher_no") val legacyVoucherNo: String = "",
    @SerialName("code") val legacyCode: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("deal_type") val backendDealType: Int = 0,
    val type: String = "",
    val title: String = "",
    @SerialName("deal_id") val dealId: String = "",
    @SerialName("deal_title") val legacyDealTitle: String = "",
    val cover: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("store_name") val storeName: String = "",
    @SerialName("face_value_cents") val faceValueCents: Long = 0L,
    @SerialName("paid_amount_cents") val paidAmountCents: Long = 0L,
    @SerialName("sale_price_cents") val legacySalePriceCents: Long = 0L,
    @SerialName("original_price_cents") val legacyOriginalPriceCents: Long = 0L,
    @SerialName("total_uses") val totalUses: Int = 0,
    @SerialName("used_uses") val usedUses: Int = 0,
    @SerialName("remain_uses") val remainUses: Int = 0,
    @SerialName("valid_start_time") val backendValidStart: String = "",
    @SerialName("valid_start") val legacyValidStart: String = "",
    @SerialName("valid_end_time") val backendValidEnd: String = "",
    @SerialName("valid_end") val legacyValidEnd: String = "",
    @SerialName("expire_time") val legacyExpireTime: String = "",
    @SerialName("use_time_rules") val useTimeRules: List<String> = emptyList(),
    @SerialName("purchase_notice") val purchaseNotice: List<String> = emptyList(),
    @SerialName("refundable") val legacyRefundable: Boolean = false,
    val transfer: GroupBuyVoucherTransfer? = null,
    val reviewed: Boolean = false
) {
    val id: String get() = backendVoucherId.ifBlank { legacyVoucherId }
    val code: String get() = backendCode.ifBlank { legacyCode }
    // Chains three fallbacks: backend code, then legacy voucher number, then legacy code; with the
    // first two blank it returns legacyCode.
    val voucherNo: String get() = backendCode.ifBlank { legacyVoucherNo }.ifBlank { legacyCode }
    val dealTitle: String get() = title.ifBlank { legacyDealTitle }
    val dealType: Int get() = backendDealType
    // Unlike most pairs, the legacy price wins here when positive; a zero or negative legacy price
    // falls back to paidAmountCents, e.g. legacy 0 and paid 1500 gives 1500.
    val salePriceCents: Long get() = legacySalePriceCents.takeIf { it > 0 } ?: paidAmountCents
    val originalPriceCents: Long get() = legacyOriginalPriceCents.takeIf { it > 0 } ?: faceValueCents
    val validStart: String get() = backendValidStart.ifBlank { legacyValidStart }
    val validEnd: String get() = backendValidEnd.ifBlank { legacyValidEnd }
    // Prefers legacy expire_time, then validEnd, which itself tries the backend end before the
    // legacy end.
    val expireTime: String get() = legacyExpireTime.ifBlank { validEnd }
    // True when the legacy flag is set or status is exactly 10 or 20; any other status depends on
    // the flag alone.
    val refundable: Boolean get() = legacyRefundable || status == 10 || status == 20
}

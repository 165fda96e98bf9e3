/*
 * Holds one group-buy order decoded with kotlinx.serialization from either of two JSON field
 * layouts, each kept under its own "backend" or "legacy" property. The computed getters at the end
 * of the class pick between those pairs, so callers can read one value per concept.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every constructor parameter has a default, so a payload that lacks any key still decodes, with
 * that field left empty, zero, false or null.
 */
@Serializable
data class GroupBuyOrder(
    @SerialName("order_id") val backendOrderId: String = "",
    @SerialName("id") val legacyOrderId: String = "",
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("status") val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("total_amount_cents") val totalAmountCents: Long = 0,
    @SerialName("discount_amount_cents") val backendDiscountCents: Long = 0,
    @SerialName("promotion_discount_cents") val legacyPromotionCents: Long = 0,
    @SerialName("coupon_discount_cents") val legacyCouponCents: Long = 0,
    @SerialName("refunded_amount_cents") val refundedAmountCents: Long = 0,
    @SerialName("pay_amount_cents") val payAmountCents: Long = 0,
    @SerialName("quantity") val quantity: Int = 1,
    @SerialName("deal_type") val dealType: Int = 0,
    @SerialName("deal_id") val dealId: String = "",
    @SerialName("title") val backendTitle: String = "",
    @SerialName("deal_title") val legacyTitle: String = "",
    @SerialName("cover") val backendCover: String = "",
    @SerialName("deal_cover") val legacyCover: String = "",
    @SerialName("spec_name") val specName: String = "",
    @SerialName("unit_price_cents") val unitPriceCents: Long = 0,
    @SerialName("store_id") val storeId: String = "",
    @SerialName("store_name") val storeName: String = "",
    @SerialName("store_lat") val storeLat: Double = 0.0,
    @SerialName("store_lng") val storeLng: Double = 0.0,
    @SerialName("voucher_count") val legacyVoucherCount: Int = 0,
    @SerialName("create_time") val createTime: String = "",
    @SerialName("pay_time") val payTime: String = "",
    @SerialName("expire_time") val expireTime: String = "",
    @SerialName("close_time") val closeTime: String = "",
    @SerialName("complete_time") val completeTime: String = "",
    @SerialName("pay_type") val payType: String = "",
    @SerialName("can_refund") val legacyCanRefund: Boolean = false,
    @SerialName("refundable") val backendRefundable: Boolean? = null,
    @SerialName("vouchers") val vouchers: List<GroupBuyVoucher> = emptyList(),
    @SerialName("merchant_phone") val merchantPhone: String = "",
    @SerialName("store_phone") val storePhone: String = "",
    @SerialName("service_phone") val servicePhone: String = "",
) {
    // ifBlank treats an empty or whitespace-only backend value as absent, so "  " falls through to
    // the legacy value.
    val id: String get() = backendOrderId.ifBlank { legacyOrderId }
    val dealTitle: String get() = backendTitle.ifBlank { legacyTitle }
    val dealCover: String get() = backendCover.ifBlank { legacyCover }
    // Only a positive backend discount wins. For example, backend 0 with legacy 300 gives 300, and
    // backend 150 gives 150.
    val promotionDiscountCents: Long get() = backendDiscountCents.takeIf { it > 0 } ?: legacyPromotionCents
    val couponDiscountCents: Long get() = legacyCouponCents
    // A positive legacy count is preferred. Otherwise the list size is used, so a count of 0 with
    // three vouchers gives 3.
    val voucherCount: Int get() = legacyVoucherCount.takeIf { it > 0 } ?: vouchers.size
    // A non-null backend flag decides on its own, even when it is false. Only when it is null does
    // the legacy flag, or status 20 or 25, allow a refund.
    val canRefund: Boolean
        get() = backendRefundable ?: (legacyCanRefund || status == 20 || status == 25)
    // The first non-blank number wins, in the order merchant, store, service. If all three are
    // blank, the result is the blank service value.
    val contactPhone: String
        get() = merchantPhone.ifBlank { storePhone }.ifBlank { servicePhone }
}

/*
 * Holds a group-buy order price preview, decoded by kotlinx.serialization from snake_case JSON
 * keys, with every amount a Long count of cents.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when the JSON omits a key, leaving amounts
 * at zero and lists empty.
 */
@Serializable
data class GroupBuyOrderPreview(
    @SerialName("total_amount_cents") val totalAmountCents: Long = 0,
    @SerialName("promotion_discount_cents") val promotionDiscountCents: Long = 0,
    @SerialName("merchant_coupon_discount_cents") val merchantCouponDiscountCents: Long = 0,
    @SerialName("platform_coupon_discount_cents") val platformCouponDiscountCents: Long = 0,
    @SerialName("pay_amount_cents") val payAmountCents: Long = 0,
    @SerialName("available_coupons") val availableCoupons: List<GroupBuyCoupon> = emptyList(),
    @SerialName("price_detail") val priceDetail: List<GroupBuyPriceDetail> = emptyList(),
)

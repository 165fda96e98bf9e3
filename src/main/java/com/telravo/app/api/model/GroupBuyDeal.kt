package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购券 */
@Serializable
data class GroupBuyDeal(
    val id: String = "",
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("category_id") val categoryId: String = "",
    val title: String = "",
    val subtitle: String = "",
    val cover: String = "",
    val images: List<String> = emptyList(),
    @SerialName("deal_type") val dealType: Int = 0,
    val rating: Double = 0.0,
    @SerialName("review_count") val reviewCount: Int = 0,
    @SerialName("sale_price_cents") val salePriceCents: Long = 0,
    @SerialName("original_price_cents") val originalPriceCents: Long = 0,
    val stock: Int = 0,
    @SerialName("sold_count") val soldCount: Long = 0,
    @SerialName("limit_per_user") val limitPerUser: Int = 0,
    val validity: GroupBuyValidity = GroupBuyValidity(),
    @SerialName("use_time_rules") val useTimeRules: List<String> = emptyList(),
    @SerialName("use_weekdays") val useWeekdays: Int = 0x7F,
    @SerialName("holiday_rule") val holidayRule: Int = 0,
    @SerialName("refund_policy") val refundPolicy: GroupBuyRefundPolicy = GroupBuyRefundPolicy(),
    @SerialName("reservation_required") val reservationRequired: Boolean = false,
    @SerialName("purchase_notice") val purchaseNotice: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val status: Int = 30,
    val favorited: Boolean = false,
)

/*
 * Holds one merchant group-buy deal as decoded from JSON, with snake_case keys mapped to Kotlin
 * properties through SerialName. Every property has a default, so a payload that leaves keys out
 * still decodes. The body adds computed flags that compare the integer status against
 * GroupBuyMerchantDealStatus constants, so callers can check which shelf actions apply without
 * repeating those comparisons.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Prices are whole cents held as Long. The time fields are nullable strings that stay null when
 * absent, and nested collections default to empty lists rather than null.
 */
@Serializable
data class GroupBuyMerchantDeal(
    val id: String = "",
    @SerialName("deal_no") val dealNo: String = "",
    @SerialName("category_id") val categoryId: String = "",
    val title: String = "",
    val subtitle: String = "",
    @SerialName("deal_type") val dealType: Int = 1,
    @SerialName("cover_url") val coverUrl: String = "",
    @SerialName("original_price_cents") val originalPriceCents: Long = 0,
    @SerialName("sale_price_cents") val salePriceCents: Long = 0,
    @SerialName("stock_total") val stockTotal: Int = 0,
    @SerialName("stock_available") val stockAvailable: Int = 0,
    @SerialName("sold_count") val soldCount: Int = 0,
    @SerialName("verify_count") val verifyCount: Int = 0,
    val rating: Double = 0.0,
    @SerialName("review_count") val reviewCount: Long = 0,
    @SerialName("validity_type") val validityType: Int = 2,
    @SerialName("valid_start_time") val validStartTime: String? = null,
    @SerialName("valid_end_time") val validEndTime: String? = null,
    @SerialName("valid_days") val validDays: Int = 0,
    val status: Int = 0,
    @SerialName("audit_status") val auditStatus: Int = 0,
    @SerialName("reject_reason") val rejectReason: String = "",
    val version: Int = 0,
    @SerialName("create_time") val createTime: String? = null,
    @SerialName("update_time") val updateTime: String? = null,
    val skus: List<GroupBuyMerchantDealSku> = emptyList(),
    val contents: List<GroupBuyMerchantDealContentGroup> = emptyList(),
    val media: List<GroupBuyMerchantDealMedia> = emptyList(),
    val stores: List<GroupBuyMerchantDealStoreBrief> = emptyList(),
    @SerialName("store_ids") val storeIds: List<String> = emptyList(),
    @SerialName("use_time_rules") val useTimeRules: List<GroupBuyMerchantDealTimeRule> = emptyList(),
    @SerialName("use_weekdays") val useWeekdays: Int = 127,
    @SerialName("holiday_rule") val holidayRule: Int = 0,
    @SerialName("max_per_order") val maxPerOrder: Int = 10,
    @SerialName("limit_per_user") val limitPerUser: Int = 0,
    @SerialName("limit_per_device") val limitPerDevice: Int = 0,
    @SerialName("refund_policy") val refundPolicy: GroupBuyMerchantDealRefundPolicy? = null,
    @SerialName("reservation_required") val reservationRequired: Int = 0,
    @SerialName("reservation_advance_days") val reservationAdvanceDays: Int = 0,
    @SerialName("purchase_notice") val purchaseNotice: List<String> = emptyList(),
    @SerialName("city_codes") val cityCodes: List<String> = emptyList(),
) {
    // True for PENDING, ONLINE or FORCE_OFF. A status that matches none of the constants leaves
    // this and every flag below false.
    val isLocked: Boolean
        get() = status == GroupBuyMerchantDealStatus.PENDING || status == GroupBuyMerchantDealStatus.ONLINE || status == GroupBuyMerchantDealStatus.FORCE_OFF

    // Covers OFFLINE, DRAFT and REJECTED. None of these is one of the statuses that isLocked
    // checks.
    val canOnShelf: Boolean
        get() = status == GroupBuyMerchantDealStatus.OFFLINE || status == GroupBuyMerchantDealStatus.DRAFT || status == GroupBuyMerchantDealStatus.REJECTED

    // Only ONLINE qualifies, so any deal that can be taken off the shelf also reports isLocked as
    // true.
    val canOffShelf: Boolean
        get() = status == GroupBuyMerchantDealStatus.ONLINE

    // DRAFT and REJECTED are both also in canOnShelf. An OFFLINE deal can go back on the shelf but
    // cannot be deleted.
    val canDelete: Boolean
        get() = status == GroupBuyMerchantDealStatus.DRAFT || status == GroupBuyMerchantDealStatus.REJECTED
}

/*
 * Holds the editable state of a merchant's group-buy deal as one immutable value, so every edit
 * produces a new copy rather than changing fields in place.
 */
package com.telravo.app.features.groupbuy.merchant

/**
 * The defaults give a blank form with one empty content row, one SKU and one time rule. Counts
 * such as validDays, maxPerOrder and the per-user and per-device limits are kept as text, so they
 * must be parsed and checked before use.
 */
data class GroupBuyMerchantDealForm(
    val title: String = "",
    val subtitle: String = "",
    val categoryId: String = "",
    val categoryName: String = "",
    val dealType: Int = 1,
    val coverUrl: String = "",
    val images: List<String> = emptyList(),
    val videoUrl: String = "",
    val videoDurationMs: Long = 0L,
    val storeIds: Set<String> = emptySet(),
    val contents: List<GbDealContentForm> = listOf(GbDealContentForm()),
    val skus: List<GbDealSkuForm> = listOf(GbDealSkuForm()),
    val validityType: Int = 2,
    val validDays: String = "180",
    val validStartTime: String = "",
    val validEndTime: String = "",
    val timeRules: List<GbDealTimeRuleForm> = listOf(GbDealTimeRuleForm()),
    val weekdays: Int = 127,
    val holidayRule: Int = 0,
    val maxPerOrder: String = "10",
    val limitPerUser: String = "0",
    val limitPerDevice: String = "0",
    val unusedRefundable: Boolean = true,
    val expireAutoRefund: Boolean = true,
    val partialRefundEnabled: Boolean = false,
    val refundAuditMode: Int = 1,
    val reservationRequired: Boolean = false,
    val reservationAdvanceDays: String = "0",
    val purchaseNotice: String = ""
)

/*
 * Holds store filter settings, where the defaults mean unset, and counts how many are active.
 */
package com.telravo.app.features.groupbuy

/** 商家筛选条件 */
data class GroupBuyStoreFilters(
    val priceMinCents: Long? = null,
    val priceMaxCents: Long? = null,
    val distanceMeters: Int = 0,
    val discount: String = "",
    val hasDeals: Boolean = false,
    val openNow: Boolean = false,
    val tags: List<String> = emptyList(),
) {
    /**
     * A min and max price together count once, so both prices plus openNow give 2; distanceMeters
     * never counts.
     */
    val activeCount: Int
        get() = listOf(
            priceMinCents != null || priceMaxCents != null,
            discount.isNotBlank(),
            hasDeals,
            openNow,
            tags.isNotEmpty(),
        ).count { it }
}

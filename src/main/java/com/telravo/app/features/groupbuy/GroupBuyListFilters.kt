/*
 * Holds the list filter choices; activeCount counts set filter groups, treating min and max price
 * as one, so a category plus a price minimum gives 2.
 */
package com.telravo.app.features.groupbuy

data class GroupBuyListFilters(
    val categoryId: String = "",
    val priceMinCents: Long? = null,
    val priceMaxCents: Long? = null,
    val distanceMeters: Int = 0,
    val dealType: Int = 0,
) {
    val activeCount: Int get() = listOf(
        categoryId.isNotBlank(),
        priceMinCents != null || priceMaxCents != null,
        distanceMeters > 0,
        dealType > 0,
    ).count { it }
}

/*
 * Holds a price filter label with optional minimum and maximum cents.
 */
package com.telravo.app.features.groupbuy

private data class GroupBuyPriceFilterOption(
    val label: String,
    val minCents: Long?,
    val maxCents: Long?
)

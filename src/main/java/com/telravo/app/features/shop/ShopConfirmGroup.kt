/*
 * Groups one merchant's confirm-page items, deriving the goods subtotal in cents and whether any
 * item needs physical shipping.
 */
package com.telravo.app.features.shop

data class ShopConfirmGroup(
    val merchantId: Long,
    val merchantName: String,
    val items: List<ShopConfirmItem>,
    val freightCents: Long?,
) {
    val goodsAmountCents: Long get() = items.sumOf { it.lineAmountCents }
    val hasPhysical: Boolean get() = items.any { !it.isVirtual }
}

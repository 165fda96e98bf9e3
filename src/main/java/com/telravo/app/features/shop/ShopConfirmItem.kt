/*
 * A single confirm-page line item whose amount is unit price times quantity, in cents.
 */
package com.telravo.app.features.shop

data class ShopConfirmItem(
    val skuId: Long,
    val title: String,
    val specName: String,
    val cover: String,
    val priceCents: Long,
    val quantity: Int,
    val goodsType: String,
) {
    val lineAmountCents: Long get() = priceCents * quantity
    /**
     * Only the exact goodsType "virtual" counts as virtual; any other value, including an empty
     * one, is treated as physical.
     */
    val isVirtual: Boolean get() = goodsType == "virtual"
}

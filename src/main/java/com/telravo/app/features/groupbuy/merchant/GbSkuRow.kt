/*
 * One SKU row whose stock and prices are kept as text and compared by their trimmed text.
 */
package com.telravo.app.features.groupbuy.merchant

/** SKU 行 */
data class GbSkuRow(
    val skuId: String,
    val specName: String,
    val soldCount: Int,
    val lockedStock: Int,
    val stock: String,
    val saleYuan: String,
    val originalYuan: String,
) {
    /**
     * Only text is compared, so " 5" equals "5" but "05" does not.
     */
    fun sameStock(other: GbSkuRow): Boolean = stock.trim() == other.stock.trim()

    fun samePrice(other: GbSkuRow): Boolean =
        saleYuan.trim() == other.saleYuan.trim() && originalYuan.trim() == other.originalYuan.trim()
}

/*
 * Stores scroll samples in a shared ShopScrollAnchor, but only when the sample's item key belongs
 * to a card in the goods list.
 */
package com.telravo.app.features.shop.components

import com.telravo.app.api.model.ShopGoodsCard
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollAnchorCollector(
    private val goods: List<ShopGoodsCard>,
    private val scrollAnchor: ShopScrollAnchor
) : FlowCollector<ShopScrollSample> {
    override suspend fun emit(value: ShopScrollSample) {
        // Skips samples taken before the viewport has a height.
        if (value.viewportHeight <= 0) return
        val key = value.itemKey ?: return
        val goodsPrefix = "goods_"
        if (!key.startsWith(goodsPrefix)) return
        val goodsIndex = goods.indexOfFirst { "$goodsPrefix${it.id}" == key }
        if (goodsIndex < 0) return
        scrollAnchor.key = key
        scrollAnchor.offset = value.scrollOffset
        // Counts the grid items before the goods entries: grid index 5 at goods index 3 stores 2.
        scrollAnchor.headerOffset = value.itemIndex - goodsIndex
    }
}

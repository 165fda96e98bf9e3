/*
 * Draws one staggered-grid cell as a goods card and enables video autoplay only when the card's id
 * is in the shared playingIds set.
 */
package com.telravo.app.features.shop.components

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.ShopGoodsCard

class ShopGoodsItemContent(
    private val items: List<Any>,
    private val onGoodsClick: (ShopGoodsCard) -> Unit,
    private val playingIds: MutableState<Set<Long>>
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // Throws ClassCastException if this index holds anything but a ShopGoodsCard.
        val goods = items[index] as ShopGoodsCard
        ShopGoodsCardView(
            item = goods,
            onClick = onGoodsClick,
            autoPlayVideo = goods.id in playingIds.value
        )
    }
}

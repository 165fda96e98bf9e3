/*
 * Renders one lazy-list row of shop goods cards, where the index picks a row from lists already
 * split into rows. Cards sit side by side with 10dp gaps and equal weight, top aligned so cards of
 * different heights share a top edge.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.features.shop.components.ShopGoodsCardView

internal class AllTabGoodsRow(private val items: List<List<ShopGoodsCard>>, private val onGoodsClick: (ShopGoodsCard) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val list = items[i]
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            for (item in list) {
                // Keyed only on onGoodsClick, so the same forwarding lambda survives
                // recompositions until the callback changes.
                val onClick = remember(onGoodsClick) { { card: ShopGoodsCard -> onGoodsClick(card) } }
                ShopGoodsCardView(item, onClick, Modifier.weight(1f))
            }
            // A lone card in the last row keeps half the width.
            if (list.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/*
 * Maps a deal onto the shared relation card, turning cent amounts into price labels with
 * groupBuyPrice and passing the click, modifier and dark flag straight through.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telravo.app.api.model.CircleRelationDeal
import com.telravo.app.features.groupbuy.groupBuyPrice

@Composable
fun CircleDealCard(
    deal: CircleRelationDeal,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dark: Boolean = false,
) {
    val hasSale = deal.salePriceCents > 0
    // The original label needs a positive price above the sale price, so 800 and 800 show only the
    // sale label, while 0 and 500 show only the original.
    val hasOriginal = deal.originalPriceCents > deal.salePriceCents && deal.originalPriceCents > 0
    CircleRelationCard(
        title = deal.title,
        cover = deal.cover,
        priceText = if (hasSale) groupBuyPrice(deal.salePriceCents) else null,
        originalPriceText = if (hasOriginal) groupBuyPrice(deal.originalPriceCents) else null,
        onClick = onClick,
        modifier = modifier,
        dark = dark,
    )
}

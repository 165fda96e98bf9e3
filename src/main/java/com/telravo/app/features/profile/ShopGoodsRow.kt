/*
 * Draws one horizontal row of shop goods cards sharing the width by equal weights. A tap pushes a
 * ShopGoodsDetailScreen for that card's id onto the given navigator, and the spacing constants are
 * the same ones the role grid uses.
 */
package com.telravo.app.features.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.ShopGoodsCard
import com.telravo.app.features.airole.components.ROLE_GRID_GAP
import com.telravo.app.features.airole.components.ROLE_GRID_PAGE_PADDING
import com.telravo.app.features.shop.ShopGoodsDetailScreen
import com.telravo.app.features.shop.components.ShopGoodsCardView

/**
 * Draws one row of a two-column goods grid.
 */
@Composable
internal fun ShopGoodsRow(
    row: List<ShopGoodsCard>,
    navigator: Navigator,
) {
        // Side padding matches the page edges, and the bottom padding reuses the card gap so
        // consecutive rows are evenly separated.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = ROLE_GRID_PAGE_PADDING,
                        top = 0.dp,
                        end = ROLE_GRID_PAGE_PADDING,
                        bottom = ROLE_GRID_GAP,
                    ),
            horizontalArrangement = Arrangement.spacedBy(ROLE_GRID_GAP),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f on each card splits the space left after the gaps equally, so two cards
            // get half each.
            row.forEach { card ->
                ShopGoodsCardView(
                    item = card,
                    onClick = { navigator.push(ShopGoodsDetailScreen(card.id)) },
                    modifier = Modifier.weight(1f),
                )
            }
            // Fill the empty slot so a lone card keeps half the row width
            if (row.size < 2) {
                // For an empty row this spacer alone takes the full width, leaving only the bottom
                // padding visible.
                Spacer(Modifier.weight(1f))
            }
        }
    }

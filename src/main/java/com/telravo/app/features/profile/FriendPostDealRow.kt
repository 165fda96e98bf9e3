/*
 * Lays out one row of group-buy deal cards inside 12dp side padding, with 8dp gaps between the
 * children. Each card gets a remembered action that opens the merchant deal for that card.
 */
package com.telravo.app.features.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.features.groupbuy.components.GroupBuyDealCard

/**
 * One row of deal cards placed side by side with equal weights.
 */
@Composable
internal fun GroupBuyDealRow(
    rowDeals: List<GroupBuyDealCard>,
    navigator: Navigator,
) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 8.dp)
        ) {
            for (deal in rowDeals) {
                // The action is rebuilt only when navigator or deal changes, so recomposition
                // keeps the same click object for the card.
                GroupBuyDealCard(deal, remember(navigator, deal) { OpenMerchantDealAction(navigator, deal) }, Modifier.weight(1f))
            }
            // Keep a lone card at half width
            if (rowDeals.size == 1) {
                // The spacer and the card each have weight 1f, so the card gets half of the free
                // width.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }

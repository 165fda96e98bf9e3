/*
 * Used as a lazy list item lambda: it receives a row index, takes that row's role cards from items
 * and lays them out side by side with equal weights and 8 dp gaps, sending each tap to onRoleClick
 * with the tapped card.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.features.airole.components.RoleCardItem

/** Lazy list row of role cards; a single card is padded with an empty weighted slot. */
private class AllTabRoleRow(
    private val items: List<List<AiRoleCard>>,
    private val onRoleClick: (AiRoleCard) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            row.forEach { role ->
                RoleCardItem(
                    role = role,
                    onClick = { onRoleClick(role) },
                    modifier = Modifier.weight(1f)
                )
            }
            // Without this a lone card would fill the whole row; the spacer takes the other
            // weighted share, so the card gets the width it would have beside a second card.
            if (row.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

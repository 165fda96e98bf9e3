/*
 * Used as a lazy list item lambda: it receives a row index, takes that row's posts from items and
 * lays them out side by side with equal weights and 8 dp gaps, sending each tap to onPostClick
 * with the tapped post.
 */
package com.telravo.app.features.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telravo.app.api.model.CirclePostItem

/** Lazy list row of post cards; a single card is padded with an empty weighted slot. */
private class AllTabPostRowItem(
    private val items: List<List<CirclePostItem>>,
    private val onPostClick: (CirclePostItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            row.forEach { post ->
                PostGridCard(
                    post = post,
                    onClick = { onPostClick(post) },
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

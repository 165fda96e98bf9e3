/*
 * Composable content for one lazy grid cell: looks up items[index] and shows it as a DramaGridCard
 * whose click calls onClick with that item.
 */
package com.telravo.app.features.drama

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class DramaGridItemContent(
    private val items: List<DramaItem>,
    private val onClick: (DramaItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        DramaGridCard(item = item) { onClick(item) }
    }
}

/*
 * Renders the category tab at a given list index: it takes items[index], marks the tab selected
 * when that category's id equals selectedCategoryId, and passes the id to onCategorySelected on
 * click.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravo.app.api.model.ShopCategory

private class ShopCategoryItemContent(
    private val items: List<ShopCategory>,
    private val selectedCategoryId: Long?,
    private val onCategorySelected: (Long?) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        ShopCategoryTab(
            name = category.name,
            selected = selectedCategoryId == category.id,
            onClick = { onCategorySelected(category.id) }
        )
    }
}

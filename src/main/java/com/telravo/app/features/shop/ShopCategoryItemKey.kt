/*
 * Turns a per-category key lambda into a lookup by list index over items.
 */
package com.telravo.app.features.shop

import com.telravo.app.api.model.ShopCategory

private class ShopCategoryItemKey(
    private val key: (ShopCategory) -> Any?,
    private val items: List<ShopCategory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

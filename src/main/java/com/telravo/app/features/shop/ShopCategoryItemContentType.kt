/*
 * Turns a per-category content-type lambda into a lookup by list index over items.
 */
package com.telravo.app.features.shop

import com.telravo.app.api.model.ShopCategory

private class ShopCategoryItemContentType(
    private val contentType: (ShopCategory) -> Any?,
    private val items: List<ShopCategory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

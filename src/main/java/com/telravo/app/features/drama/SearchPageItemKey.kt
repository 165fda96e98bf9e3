/*
 * Adapts an item key function to the index-based form that lazy grids expect.
 */
package com.telravo.app.features.drama

private class SearchPageItemKey(
    private val key: (DramaItem) -> Any,
    private val items: List<DramaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

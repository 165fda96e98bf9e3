/*
 * Returns null as the content type for every index, after reading items[index].
 */
package com.telravo.app.features.drama

private class RankingItemsNoContentType(
    private val items: List<DramaItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

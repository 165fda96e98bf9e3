/*
 * Builds a ranking key from both the position and items[index], so key can combine the two.
 */
package com.telravo.app.features.drama

private class RankingItemsKey(
    private val key: (Int, DramaItem) -> Any,
    private val items: List<DramaItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}

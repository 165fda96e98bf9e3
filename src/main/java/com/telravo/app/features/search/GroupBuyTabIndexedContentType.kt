/*
 * Gives every index a null content type, but an index outside the list still throws.
 */
package com.telravo.app.features.search

private class GroupBuyTabIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Reads the item, but every item gets the same (null) content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

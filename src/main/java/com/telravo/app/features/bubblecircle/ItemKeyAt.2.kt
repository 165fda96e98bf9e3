package com.telravo.app.features.bubblecircle

/**
 * Turns a position into the key of the item there; index must be within items.
 */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

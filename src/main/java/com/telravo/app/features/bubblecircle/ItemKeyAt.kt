/*
 * Wraps a per-item key function as a lookup by index.
 */
package com.telravo.app.features.bubblecircle

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

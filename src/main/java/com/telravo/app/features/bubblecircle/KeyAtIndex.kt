/*
 * Returns key applied to the item found at the given index.
 */
package com.telravo.app.features.bubblecircle

class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}

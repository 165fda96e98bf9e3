/*
 * Turns an index-and-item key function into an index-only key by looking up items[index].
 */
package com.telravo.app.features.bubblecircle

private class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}

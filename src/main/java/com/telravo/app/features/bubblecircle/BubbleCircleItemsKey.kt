/*
 * Maps a list index to a key by applying key to items[index]; out-of-range indexes throw.
 */
package com.telravo.app.features.bubblecircle

private class BubbleCircleItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to the key function's result for items[index].
 */
package com.telravo.app.features.bubblecircle

class DealKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

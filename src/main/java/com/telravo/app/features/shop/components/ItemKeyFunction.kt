/*
 * Maps a grid index to whatever the key function returns for items[index].
 */
package com.telravo.app.features.shop.components

class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

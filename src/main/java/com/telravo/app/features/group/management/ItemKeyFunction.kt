/*
 * Resolves an index to its item's key by passing items[index] to key.
 */
package com.telravo.app.features.group.management

class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

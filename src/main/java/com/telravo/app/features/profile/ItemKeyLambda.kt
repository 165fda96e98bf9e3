/*
 * Maps an index to key(items[index]); the key is never null.
 */
package com.telravo.app.features.profile

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

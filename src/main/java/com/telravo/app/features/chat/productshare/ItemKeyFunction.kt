/*
 * Turns a list index into the key of the target at that index.
 */
package com.telravo.app.features.chat.productshare

internal class ItemKeyFunction(
    private val key: (ShareTarget) -> Any,
    private val items: List<ShareTarget>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

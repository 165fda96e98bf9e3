/*
 * Builds a lazy-list key by passing each index and its item to key.
 */
package com.telravo.app.features.groupbuy.merchant

class ItemKeyFunction(private val key: (Int, String) -> Any, private val items: List<String>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}

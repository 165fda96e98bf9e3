/*
 * Reads items[index], so bad indexes throw; every content type is null.
 */
package com.telravo.app.features.groupbuy.merchant

class ItemContentTypeFunction(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

/*
 * Does the same index-to-key lookup. The key function gets items[index], which may be null.
 */
package com.telravo.app.features.groupbuy.merchant

private class GroupBuyMerchantDealsItemKeyAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Maps an index to key(items[index]), adapting a per-item key function to index-based lookup.
 */
package com.telravo.app.features.groupbuy.merchant

internal class GroupBuyMerchantWithdrawalsScreenItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}

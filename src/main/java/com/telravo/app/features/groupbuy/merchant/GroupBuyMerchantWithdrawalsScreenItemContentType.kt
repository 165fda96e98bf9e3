/*
 * Maps an index to contentType(items[index]); an out-of-range index throws from List.get.
 */
package com.telravo.app.features.groupbuy.merchant

internal class GroupBuyMerchantWithdrawalsScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Turns an item-based contentType function into an index-based one. An index outside items throws.
 */
package com.telravo.app.features.groupbuy.merchant

private class GroupBuyMerchantDealsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

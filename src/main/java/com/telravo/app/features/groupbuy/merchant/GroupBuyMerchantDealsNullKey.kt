/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.telravo.app.features.groupbuy.merchant

private object GroupBuyMerchantDealsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/*
 * Returns null for any argument, so no item gets a key from it.
 */
package com.telravo.app.features.groupbuy.merchant

private object GroupBuyMerchantDealsNullKeyAlt : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}

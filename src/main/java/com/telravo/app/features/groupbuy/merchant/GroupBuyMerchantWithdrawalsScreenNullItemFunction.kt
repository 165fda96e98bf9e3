/*
 * Item function that returns null for every input.
 */
package com.telravo.app.features.groupbuy.merchant

internal object GroupBuyMerchantWithdrawalsScreenNullItemFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

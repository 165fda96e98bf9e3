/*
 * Wraps the orders screen model so the user-keyword field's change callback passes each entered
 * value through as is.
 */
package com.telravo.app.features.groupbuy.merchant

/** 将用户关键词输入转发给 [GroupBuyMerchantOrdersScreenModel.onUserKeywordChange]。 */
internal class UserKeywordChangeHandler(private val model: GroupBuyMerchantOrdersScreenModel) : (String) -> Unit {
    override fun invoke(userKeyword: String) {
        model.onUserKeywordChange(userKeyword)
    }
}

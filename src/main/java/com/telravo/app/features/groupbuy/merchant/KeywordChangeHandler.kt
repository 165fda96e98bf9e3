/*
 * Wraps the orders screen model so each typed keyword reaches it unchanged.
 */
package com.telravo.app.features.groupbuy.merchant

/** 将搜索关键词输入转发给 [GroupBuyMerchantOrdersScreenModel.onKeywordChange]。 */
internal class KeywordChangeHandler(private val model: GroupBuyMerchantOrdersScreenModel) : (String) -> Unit {
    override fun invoke(keyword: String) {
        model.onKeywordChange(keyword)
    }
}

/**
 * Does the same forwarding for the reviews screen model, using a bound method reference instead of
 * a class; being private, it is visible only in this file.
 */
private fun keywordChangeHandler(model: GroupBuyMerchantReviewsScreenModel): (String) -> Unit =
    model::onKeywordChange

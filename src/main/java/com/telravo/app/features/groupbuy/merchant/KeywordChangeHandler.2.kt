package com.telravo.app.features.groupbuy.merchant

/**
 * The returned handler stays bound to this model instance for every call.
 */
private fun keywordChangeHandler(model: GroupBuyMerchantReviewsScreenModel): (String) -> Unit =
    model::onKeywordChange

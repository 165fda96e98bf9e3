/*
 * Wraps the model's appeal-reason setter as a string callback.
 */
package com.telravo.app.features.groupbuy.merchant

private fun appealReasonChangeHandler(model: GroupBuyMerchantReviewsScreenModel): (String) -> Unit =
    model::onAppealReasonChange

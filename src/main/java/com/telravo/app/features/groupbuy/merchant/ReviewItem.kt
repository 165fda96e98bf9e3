/*
 * Renders the review at the given list index as a card, offers an appeal only when allowed, and
 * wires the card's appeal action to open the appeal dialog.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telravo.app.api.model.GroupBuyMerchantReviewItem

@Composable
private fun LazyItemScope.ReviewItem(
    items: List<GroupBuyMerchantReviewItem>,
    index: Int,
    model: GroupBuyMerchantReviewsScreenModel,
    appealTarget: MutableState<GroupBuyMerchantReviewItem?>
) {
    val item: GroupBuyMerchantReviewItem = items[index]
    // An appeal is offered only if the model permits appeals and this review has no appeal yet.
    var canAppeal: Boolean = model.canAppeal() && !item.hasAppeal
    ReviewCard(
        item = item,
        canAppeal = canAppeal,
        // Clears the previous reason before opening the appeal dialog for this review
        onAppeal = remember(model, item) { { model.onAppealReasonChange(""); appealTarget.value = item } }
    )
}

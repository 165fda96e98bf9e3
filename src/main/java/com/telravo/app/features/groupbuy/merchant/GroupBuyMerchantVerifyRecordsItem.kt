/*
 * Renders the verify record at one index of a lazy list as a card, with a click handler that marks
 * it as the revoke target.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.telravo.app.api.model.GroupBuyMerchantVerifyRecord

@Composable
internal fun LazyItemScope.GroupBuyMerchantVerifyRecordsItem(
    index: Int,
    items: List<GroupBuyMerchantVerifyRecord>,
    model: GroupBuyMerchantVerifyRecordsScreenModel,
    revokeTarget: MutableState<GroupBuyMerchantVerifyRecord?>,
) {
    val record = items[index]
    // Revoke is offered only when both the model and this record allow it.
    val canRevoke = model.canApplyRevoke() && record.canApplyRevoke
    // Rebuilt only when the model or the record changes
    val onRevokeClick = remember(model, record) {
        {
            // Clears any earlier reason text first, so each new revoke starts blank.
            model.onRevokeReasonChange("")
            revokeTarget.value = record
        }
    }
    VerifyRecordCard(record, canRevoke, onRevokeClick)
}

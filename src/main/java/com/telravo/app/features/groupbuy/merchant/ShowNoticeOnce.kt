/*
 * Shows a non-blank notice as a toast, then tells the model it was consumed; blank notices are
 * skipped.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.State
import com.telravo.app.core.ui.AppToast

private suspend fun showNoticeOnce(model: GroupBuyMerchantReviewsScreenModel, notice: State<String>) {
    if (notice.value.isNotBlank()) {
        AppToast.show(notice.value)
        model.consumeNotice()
    }
}

/*
 * Shows a non-blank notice as a toast, then has the model consume it; blank notices are left
 * untouched.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.State

import com.telravo.app.core.ui.AppToast

internal suspend fun showNoticeAndConsume(
    model: GroupBuyMerchantVerifyRecordsScreenModel,
    notice: State<String>,
) {
    if (notice.value.isNotBlank()) {
        AppToast.show(notice.value)
        model.consumeNotice()
    }
}

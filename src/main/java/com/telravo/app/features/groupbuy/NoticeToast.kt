/*
 * Shows a pending notice as a toast and then clears it in the model.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.runtime.State
import com.telravo.app.core.ui.AppToast

internal suspend fun showNotice(
    model: GroupBuyListScreenModel,
    notice: State<String>,
) {
    // Blank notices are skipped and left unconsumed.
    if (notice.value.isNotBlank()) {
        AppToast.show(notice.value)
        model.consumeNotice()
    }
}

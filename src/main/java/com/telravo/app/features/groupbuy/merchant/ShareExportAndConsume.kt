/*
 * Shares any pending CSV export text under a fixed title, then clears it through the model.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.runtime.State

import com.telravo.app.core.util.PlatformShare

internal suspend fun shareExportAndConsume(
    model: GroupBuyMerchantVerifyRecordsScreenModel,
    exportCsv: State<String?>,
) {
    val csv = exportCsv.value ?: return
    PlatformShare.share("团购核销记录", csv, "")
    // Runs only after share returns, so if share throws, the export stays pending.
    model.consumeExport()
}

/*
 * Keeps only the merchant flow with the given id and logs it; a null id does nothing.
 */
package com.telravo.app

import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.merchant.MerchantFlowRestore

/**
 * 只保留要恢复的商家流程。
 */
suspend fun retainMerchantFlow(restoreFlowId: String?) {
    val id = restoreFlowId ?: return
    MerchantFlowRestore.retainOnly(id)
    AppLogger.d("App") { "已恢复商家流程页面: $id" }
}

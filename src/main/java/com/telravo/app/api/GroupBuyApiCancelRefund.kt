/*
 * Cancels a refund by posting to that refund's cancel path, passing only the error flag.
 */
package com.telravo.app.api

import com.telravo.app.core.network.ToolsRequest

internal suspend fun cancelRefund(refundId: String, showError: Boolean = true) {
    ToolsRequest.post("/groupbuy/refunds/$refundId/cancel", showError = showError)
}

/*
 * Asks the server to retry a failed refund with a body-less POST to the refund's retry path.
 */
package com.telravo.app.api

import com.telravo.app.core.network.ToolsRequest

/** 退款失败重试。 */
suspend fun retryRefund(refundId: String, showError: Boolean = true) {
  ToolsRequest.post(
    url = "/groupbuy/refunds/$refundId/retry",
    showError = showError,
  )
}

/*
 * Cancels an order by posting to that order's cancel path, passing only the error flag.
 */
package com.telravo.app.api

import com.telravo.app.core.network.ToolsRequest

internal suspend fun cancelOrder(orderId: String, showError: Boolean = true) {
    ToolsRequest.post("/groupbuy/orders/$orderId/cancel", showError = showError)
}

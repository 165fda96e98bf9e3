/*
 * Marks notifications read by posting the given ids together with an all flag. The response is not
 * read and nothing is returned.
 */
package com.telravo.app.api

import com.telravo.app.core.network.ToolsRequest

suspend fun GroupBuyApi.markNotificationsRead(
    ids: List<String>,
    all: Boolean = false,
    showError: Boolean = true,
) {
    ToolsRequest.post(
        url = "/groupbuy/notifications/read",
        data = mapOf("ids" to ids, "all" to all),
        showError = showError,
    )
}

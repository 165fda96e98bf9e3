/*
 * Sets or clears a deal favorite with one POST; the boolean flag in the body picks which.
 */
package com.telravo.app.api

import com.telravo.app.core.network.ToolsRequest

/** 设置 / 取消档期收藏。 */
suspend fun setDealFavorite(dealId: String, favorite: Boolean, showError: Boolean = true) {
  ToolsRequest.post(
    url = "/groupbuy/deals/$dealId/favorite",
    data = mapOf("favorite" to favorite),
    showError = showError,
  )
}

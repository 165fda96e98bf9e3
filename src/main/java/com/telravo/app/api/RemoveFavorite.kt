/*
 * Removes a favorite by sending a DELETE to /groupbuy/favorites, with the target type and id in
 * the param map.
 */
package com.telravo.app.api

import com.telravo.app.core.network.ToolsRequest

/** 取消收藏。 */
suspend fun removeFavorite(
  targetType: String,
  targetId: String,
  showError: Boolean = true,
) {
  ToolsRequest.delete(
    url = "/groupbuy/favorites",
    param = mapOf("target_type" to targetType, "target_id" to targetId),
    showError = showError,
  )
}

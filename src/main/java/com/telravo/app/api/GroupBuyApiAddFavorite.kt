/*
 * Records a favorite by posting the target type and id to the group-buy favorites endpoint.
 */
package com.telravo.app.api

import com.telravo.app.core.network.ToolsRequest

internal suspend fun addFavorite(targetType: String, targetId: String, showError: Boolean = true) {
    ToolsRequest.post("/groupbuy/favorites", mapOf("target_type" to targetType, "target_id" to targetId), showError)
}

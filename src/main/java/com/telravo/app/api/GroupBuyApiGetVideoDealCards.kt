/*
 * Posts a list of video ids to the deal-cards endpoint and decodes the data element into a
 * string-keyed map of nullable GroupBuyDealCard values. A JSON null data element gives an empty
 * map.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun GroupBuyApi.getVideoDealCards(
    videoIds: List<String>,
    showError: Boolean = false,
): Map<String, GroupBuyDealCard?> {
    val response = ToolsRequest.post(
        url = "/groupbuy/videos/deal-cards",
        data = mapOf("video_ids" to videoIds),
        showError = showError,
    )
    val element = response.dataElement()
    val dealCards = if (element is JsonNull) {
        null
    } else {
        response.jsonParser.decodeFromJsonElement<Map<String, GroupBuyDealCard?>>(element)
    }
    return dealCards ?: emptyMap()
}

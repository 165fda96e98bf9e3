/*
 * Fetches the group-buy city list with no query parameters. When the data is JSON null, callers
 * get an empty default list.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyCityList
import com.telravo.app.core.network.ToolsRequest

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun getCities(showError: Boolean = true): GroupBuyCityList {
    val response = ToolsRequest.get("/groupbuy/cities", showError = showError)
    val element = response.dataElement()
    // JSON null is checked first, so null data skips decoding and yields the default.
    val list: GroupBuyCityList? =
        if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
    return list ?: GroupBuyCityList()
}

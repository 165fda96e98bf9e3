/*
 * Fetches the group-buy channel configuration. When the data is JSON null, callers get a
 * default-constructed config.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyChannelConfig
import com.telravo.app.core.network.ToolsRequest

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

internal suspend fun getConfig(showError: Boolean = true): GroupBuyChannelConfig {
    val response = ToolsRequest.get("/groupbuy/config", showError = showError)
    val element = response.dataElement()
    // JSON null is checked first, so null data skips decoding and the default-constructed config
    // is returned.
    val config: GroupBuyChannelConfig? =
        if (element is JsonNull) null else response.jsonParser.decodeFromJsonElement(element)
    return config ?: GroupBuyChannelConfig()
}

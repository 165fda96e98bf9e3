/*
 * Fetches orders from "/orders" with the caller's params and decodes the data element into a page.
 * JSON null falls back to a default-constructed page.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantOrderPage
import kotlinx.serialization.json.JsonNull

suspend fun MerchantApi.listOrders(params: Map<String, String>): MerchantOrderPage {
    val response = getJson("/orders", params)
    return response.dataElement()
        .takeIf { it !is JsonNull }
        ?.let { response.jsonParser.decodeFromJsonElement(MerchantOrderPage.serializer(), it) }
        ?: MerchantOrderPage()
}

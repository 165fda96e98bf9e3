/*
 * Fetches cards from "/cards" with the caller's params and decodes the data element into a page.
 * JSON null falls back to a default-constructed page.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantCardPage
import kotlinx.serialization.json.JsonNull

suspend fun MerchantApi.listCards(params: Map<String, String>): MerchantCardPage {
    val response = getJson("/cards", params)
    return response.dataElement()
        .takeIf { it !is JsonNull }
        ?.let { response.jsonParser.decodeFromJsonElement(MerchantCardPage.serializer(), it) }
        ?: MerchantCardPage()
}
